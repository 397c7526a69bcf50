/*
 * A serializable pair of panel shapes, selected through PanelsStyleKey in IslandsLayoutKeys.
 */
package fleet.frontend

import kotlinx.serialization.Serializable

@Serializable
enum class PanelsStyle {
  Rectangular, Rounded
}
