/*
 * Holds a window's saved rectangle, screen, scale, maximized and full-screen flags, and optional
 * side-panel states as a serializable record.
 */
package fleet.frontend.layout.recovery

import kotlinx.serialization.Serializable

/**
 * Scale is the only nullable field without a default, so every construction must pass it, even as
 * null.
 */
@Serializable
data class AirWindowEntityData(
    val rect: PRect,
    val screenId: String? = null,
    val scale: Float?,
    val maximized: Boolean = false,
    val fullScreen: Boolean = false,
    val contextPanel: SplitPanelEntityData? = null,
    val conversationPanel: AirConversationPanelEntityData? = null
)
