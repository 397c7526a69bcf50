/*
 * Builds an air window layout inside a change scope. It first makes a hidden context split panel
 * with one empty group and every split layout allowed. Next comes a conversation panel holding a
 * navigation thunk, which uses the given parameters or a default AI chat location. The layout
 * entity is then created with both panels, an empty overlay order, conversation focus and the
 * Conversation state. Both panels are then parented to it and the show counter is updated. The
 * JvmName annotation puts these functions in the JVM class AirWindowLayoutEntityKt.
 */
@file:JvmName("AirWindowLayoutEntityKt")

package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.NavigationParameters
import fleet.frontend.navigation.NavigationThunkParameters
import fleet.frontend.navigation.createNavigationThunk
import fleet.frontend.navigation.toNavigationParameters
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.AiChatSource
import fleet.navigation.frontend.api.AiChatType
import fleet.navigation.frontend.api.aiChatViewType
import fleet.util.enumSetOfAll
import fleet.util.toBifurcan
import kotlinx.coroutines.Job

fun ChangeScope.initAirWindowLayout(windowEntity: WindowEntity, conversationParameters: NavigationParameters? = null): AirWindowLayoutEntity {
  val availableSplitLayouts = enumSetOfAll<AvailableSplitLayout>()
  val contextPanel = splitPanel(
    tabGroups = oneEmptyGroup(),
    availableSplitLayouts = availableSplitLayouts,
    visible = false
  )
  // The default opens an AI chat with no thread, user source and LLM type, an empty display name
  // and the assistant tool icon.
  val navParameters: NavigationParameters = conversationParameters ?: ViewLocation(
    viewType = aiChatViewType,
    location = AiChatLocation(threadId = null, source = AiChatSource.User, type = AiChatType.LLM),
  ).toNavigationParameters(AiChatLocation.serializer()).update {
    set(NavigationThunkParameters.displayName, "")
    set(NavigationThunkParameters.iconKey, IconKeys.Ai.assistantTool.name)
  }

  val conversationPanel = new(AirConversationPanelEntity)
  // The thunk gets priority and a fresh Job as its completion handle, and it is parented to the
  // conversation panel rather than to the layout.
  createNavigationThunk(params = navParameters, priority = true, completable = Job()).also {
    it[LayoutEntity.parentAttr] = conversationPanel
  }

  return new(AirWindowLayoutEntity) {
    it[WindowRootLayoutEntity.windowAttr] = windowEntity
    it[WindowRootLayoutEntity.overlayOrderAttr] = listOf<EID>().toBifurcan()
    it[AirWindowLayoutEntity.ConversationPanelAttr] = conversationPanel
    it[AirWindowLayoutEntity.ContextPanelAttr] = contextPanel
    it[AirWindowLayoutEntity.FocusPlaceAttr] = AirWindowFocusPlace.ConversationPanel
    // The starting state is Conversation; showing the conversation panel later switches it to
    // ConversationAndContext.
    it[AirWindowLayoutEntity.LayoutStateAttr] = AirWindowLayoutState.Conversation
  }.apply {
    // Parents are set after creation because they must reference the layout entity returned by
    // new.
    contextPanel[LayoutEntity.parentAttr] = this
    conversationPanel[LayoutEntity.parentAttr] = this
    updateLayoutShowCounter(this)
  }
}
