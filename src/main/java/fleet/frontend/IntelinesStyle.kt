/*
 * Serializable choice between two interline styles, Old and New.
 */
package fleet.frontend

import kotlinx.serialization.Serializable

@Serializable
enum class IntelinesStyle {
  Old, New,
}
