/*
 * Serializable set of three severity levels: weak warning, warning and error.
 */
package fleet.frontend.editor.components

import kotlinx.serialization.Serializable

@Serializable
enum class DaemonInfoType {
  WeakWarning,
  Warning,
  Error
}
