/*
 * Models a window root layout with two fixed panels, a conversation panel and a split context
 * panel, held as required references, plus a transient focus place and layout state. Focus,
 * visibility and show requests resolve to one of those two panels or to the inherited overlay
 * list. Every main-panel, last-focused and tab-group query goes to the context panel. Changes
 * happen only inside a ChangeScope: showChild writes state and focus, and detachChild prunes the
 * overlay order.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.util.toBifurcan

data class AirWindowLayoutEntity(override val eid: EID) : WindowRootLayoutEntity {

  companion object : EntityType<AirWindowLayoutEntity>(AirWindowLayoutEntity::class, ::AirWindowLayoutEntity, WindowRootLayoutEntity) {
    val ConversationPanelAttr = requiredRef<AirConversationPanelEntity>("conversationPanel", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    val ContextPanelAttr = requiredRef<SplitPanelEntity>("contextPanel", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    val FocusPlaceAttr = requiredTransient<AirWindowFocusPlace>("focusPlace")
    val LayoutStateAttr = requiredTransient<AirWindowLayoutState>("layoutState")
  }

  val conversationPanel by ConversationPanelAttr
  val contextPanel by ContextPanelAttr
  val focusPlace by FocusPlaceAttr
  val layoutState by LayoutStateAttr

  /**
   * The main panel, last-focused panel and tab group all return the context panel, even when
   * focusPlace points at the conversation panel.
   */
  override val mainPanel: SplitPanelEntity
    get() = contextPanel

  override val lastFocusedPanel: SplitPanelEntity
    get() = contextPanel

  override val lastFocusedTabGroup: TabGroupEntity
    get() = contextPanel.active

  /**
   * A modal dialog wins whatever focusPlace holds. With dialogs [A non-modal, B modal], B is
   * returned; with no modal dialog, the panel named by focusPlace is returned.
   */
  override val focusedChild: LayoutEntity? get() {
    val focusPlace = focusPlace
    // the topmost modal dialog takes focus over the panels
    val modalDialog = dialogs.lastOrNull { it.focusPolicy == DialogFocusPolicy.MODAL }
    return modalDialog
           ?: when (focusPlace) {
             AirWindowFocusPlace.ContextPanel -> contextPanel
             AirWindowFocusPlace.ConversationPanel -> conversationPanel
           }
  }

  override fun isChildVisible(child: LayoutEntity): Boolean {
    // Only the topmost overlay counts as visible, the ones under it don't; both panels report
    // visible whatever layoutState or the context panel's own flag say, and any other entity throws.
    return if (overlayOrder.lastOrNull() == child.eid || child == conversationPanel || child == contextPanel) {
      true
    } else if (child.eid in overlayOrder) {
      false
    } else {
      error("$child is not a child!")
    }
  }

  /**
   * Any child other than the two panels throws.
   */
  override fun ChangeScope.showChild(child: LayoutEntity, opts: ShowOpts) {
    when (child) {
      conversationPanel -> {
        // Showing the conversation panel always moves the state to ConversationAndContext, whether
        // or not focus is requested.
        this@AirWindowLayoutEntity[LayoutStateAttr] = AirWindowLayoutState.ConversationAndContext
        if (opts.focus) {
          this@AirWindowLayoutEntity[FocusPlaceAttr] = AirWindowFocusPlace.ConversationPanel
        }
      }
      contextPanel -> {
        // This can only raise the flag, never clear it: hidden plus activate gives visible,
        // already visible stays visible, and hidden without activate stays hidden. layoutState is
        // left as it was.
        contextPanel[SplitPanelEntity.visibleAttr] = contextPanel.visible || opts.activate
        if (opts.focus) {
          this@AirWindowLayoutEntity[FocusPlaceAttr] = AirWindowFocusPlace.ContextPanel
        }
      }
      else -> error("$child is not a child!")
    }
  }

  /**
   * Only overlays are removed, and every copy of the EID goes. An unknown EID or a panel leaves
   * the layout untouched.
   */
  override fun detachChild(changeScope: ChangeScope, child: EID) {
    if (overlayOrder.contains(child)) {
      with(changeScope) {
        this@AirWindowLayoutEntity[WindowRootLayoutEntity.overlayOrderAttr] = overlayOrder.filter { it != child }.toBifurcan()
      }
    }
  }

  /**
   * The tool position is ignored, so every tool lands in the context panel's active group.
   */
  override fun ChangeScope.tabGroupForToolPosition(toolPosition: ToolPosition): TabGroupEntity {
    return contextPanel.active
  }

  /**
   * The conversation panel is left out of this list.
   */
  override fun allPanels(): List<SplitPanelEntity> {
    return listOf(contextPanel)
  }
}
