package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.dock.connectors.Skeleton
import fleet.kernel.change
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A window of the frontend; its root layout and its position refer to it. */
data class WindowEntity(override val eid: Int) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val defaultTitleAttr: Required<String> = requiredValue("defaultTitle", String.serializer())
    val focusedAttr: Required<Boolean> = requiredTransient("focused")
    /** The id of the native window, once one shows this window. */
    val idAttr: Optional<Long> = optionalTransient("id")
    /** The native window of another frontend that this one takes over. */
    val windowIdToReuseAttr: Optional<Long> = optionalTransient("windowIdToReuse")
    val skeletonAttr: Optional<Skeleton> = optionalTransient("skeleton")
    /** Set while another workspace is about to take this window over. */
    val expectingToBeReusedAttr: Required<Boolean> = requiredTransient("expectingToBeReused")
    val renamingWorkspaceAttr: Required<Boolean> = requiredTransient("renamingWorkspace")
  }

  val defaultTitle: String by defaultTitleAttr
  val focused: Boolean by focusedAttr
  val expectingToBeReused: Boolean by expectingToBeReusedAttr
}

fun WindowEntity.layoutOrNull(): WindowRootLayoutEntity? = entity(WindowRootLayoutEntity.windowAttr, this)

fun WindowEntity.layout(): WindowRootLayoutEntity = layoutOrNull() ?: error("$this has no layout")

val WindowEntity.windowPosition: WindowPosition
  get() = entity(WindowPosition.windowAttr, this) ?: error("$this has no position")

/** The focused window, else the one used last. */
fun lastFocusedWindow(): WindowEntity =
  WindowEntity.all().maxByOrNull { if (it.focused) Long.MAX_VALUE else it.layoutOrNull()?.useCounter ?: 0L }
  ?: error("there is no window")

suspend fun WindowEntity.deleteWindow() {
  change { if (exists()) delete() }
}

/** Marks the window with this native id as about to be taken over; the id when there is one. */
suspend fun tryMarkWindowReused(windowId: Long): Long? = change {
  entityOnNonUniqueAttribute(WindowEntity.idAttr, windowId)?.let {
    it[WindowEntity.expectingToBeReusedAttr] = true
    windowId
  }
}

enum class WindowPanel { Left, Main, Right, Bottom }

@Serializable
enum class MainToolbarPopup { None }

sealed interface FleetWindowFocusPlace {
  data object LeftPanel : FleetWindowFocusPlace
  data object BottomPanel : FleetWindowFocusPlace
  data object RightPanel : FleetWindowFocusPlace
  data object MainPanel : FleetWindowFocusPlace
  data object Header : FleetWindowFocusPlace
}

enum class AirWindowFocusPlace { ConversationPanel, ContextPanel }

enum class AirWindowLayoutState { Conversation, ConversationAndContext }

/** The Air window's conversation: its one child is the chat's thunk, then its view. */
data class AirConversationPanelEntity(override val eid: Int) : LayoutEntity {
  companion object : EntityType<AirConversationPanelEntity>(AirConversationPanelEntity::class, ::AirConversationPanelEntity, LayoutEntity)
}

/** A dialog over a window: one of the root layout's overlays. */
data class DialogEntity(override val eid: Int) : LayoutEntity {
  companion object : EntityType<DialogEntity>(DialogEntity::class, ::DialogEntity, LayoutEntity) {
    val FocusPolicyAttr: Required<DialogFocusPolicy> = requiredTransient("focusPolicy")
  }

  val focusPolicy: DialogFocusPolicy by FocusPolicyAttr
}

/** The window's dialogs, topmost last. */
val WindowRootLayoutEntity.dialogs: List<DialogEntity>
  get() = overlayOrder.mapNotNull { DialogEntity.byEID(it) }
