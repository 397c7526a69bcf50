/*
 * Serializable record of a conversation panel, kept only as its navigation parameters.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.NavigationParameters
import kotlinx.serialization.Serializable

@Serializable
data class AirConversationPanelEntityData(
  val navigationParams: NavigationParameters,
)
