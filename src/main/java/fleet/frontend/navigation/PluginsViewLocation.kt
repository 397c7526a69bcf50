/*
 * Serializable sealed location for a plugins view; JustOpen is its only case.
 */
package fleet.frontend.navigation

import kotlinx.serialization.Serializable

@Serializable
sealed class PluginsViewLocation {
  @Serializable
  data object JustOpen: PluginsViewLocation()
}
