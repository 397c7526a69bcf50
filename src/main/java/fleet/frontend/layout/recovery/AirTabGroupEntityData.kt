/*
 * Serializable tab group: navigation parameters for each tab, plus an optional active index that
 * defaults to null.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.NavigationParameters
import kotlinx.serialization.Serializable

@Serializable
internal data class AirTabGroupEntityData(
  val children: List<NavigationParameters>,
  val active: Int? = null,
)
