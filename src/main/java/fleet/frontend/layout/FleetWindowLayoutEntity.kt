/*
 * Models a window's root layout as a database entity with five fixed children: a header and the
 * main, left, right and bottom split panels, plus a focus place attribute that names one of them.
 * The focus place decides which child is focused and which tab group is active, though the topmost
 * modal dialog takes focus before any panel. Visibility, showing and lookup of children work by
 * comparing the given entity with these five refs, and overlay entries are handled through the
 * overlayOrder list. Tool positions resolve to a tab group, and asking for one half of a panel
 * that has a single non-empty split opens a new split.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.util.toBifurcan

import noria.ui.components.split.SplitPart

data class FleetWindowLayoutEntity(override val eid: Int) : WindowRootLayoutEntity {
  /**
   * Always the main panel, whatever focusPlace says.
   */
  override val lastFocusedPanel: SplitPanelEntity
    get() = mainPanel
  override val lastFocusedTabGroup: TabGroupEntity?
    get() = activeTabGroup

  val header: WindowHeaderEntity by HeaderAttr
  val rightPanel: SplitPanelEntity by RightPanelAttr
  val leftPanel: SplitPanelEntity by LeftPanelAttr
  val bottomPanel: SplitPanelEntity by BottomPanelAttr
  override val mainPanel: SplitPanelEntity by MainPanelAttr

  val focusPlace: FleetWindowFocusPlace by FocusPlaceAttr

  /**
   * Returns the active tab group of the panel that focusPlace names; header focus yields null, so
   * lastFocusedTabGroup is null while the header is focused.
   */
  private val activeTabGroup: TabGroupEntity?
    get() {
      return when (val focusPlace = focusPlace) {
        is FleetWindowFocusPlace.LeftPanel -> leftPanel.active
        is FleetWindowFocusPlace.BottomPanel -> bottomPanel.active
        is FleetWindowFocusPlace.RightPanel -> rightPanel.active
        is FleetWindowFocusPlace.MainPanel -> mainPanel.active
        is FleetWindowFocusPlace.Header -> null
      }
    }

  /**
   * Maps a child back to its focus place by equality with each ref; any other entity, including an
   * overlay, throws through error.
   */
  fun windowFocusPlace(entity: LayoutEntity): FleetWindowFocusPlace {
    return when (entity) {
      leftPanel -> FleetWindowFocusPlace.LeftPanel
      bottomPanel -> FleetWindowFocusPlace.BottomPanel
      rightPanel -> FleetWindowFocusPlace.RightPanel
      header -> FleetWindowFocusPlace.Header
      mainPanel -> FleetWindowFocusPlace.MainPanel
      else -> error("$entity is not a child!")
    }
  }

  override fun allPanels(): List<SplitPanelEntity> =
    listOf(mainPanel, leftPanel, rightPanel, bottomPanel)

  /**
   * Unlike activeTabGroup, header focus gives the header itself here rather than null.
   */
  override val focusedChild: LayoutEntity?
    get() {
      val focusPlace = this.focusPlace
      // the topmost modal dialog takes focus over any panel
      return dialogs.lastOrNull { it.focusPolicy == DialogFocusPolicy.MODAL } ?: when (focusPlace) {
        is FleetWindowFocusPlace.LeftPanel -> leftPanel
        is FleetWindowFocusPlace.BottomPanel -> bottomPanel
        is FleetWindowFocusPlace.RightPanel -> rightPanel
        is FleetWindowFocusPlace.MainPanel -> mainPanel
        is FleetWindowFocusPlace.Header -> header
      }
    }

  override fun isChildVisible(child: LayoutEntity): Boolean {
    // The last eid in overlayOrder is the topmost overlay.
    val focusedMenuId = overlayOrder.lastOrNull()
    return when {
      // Checked first, so the topmost overlay counts as visible before the panel checks run.
      focusedMenuId != null && focusedMenuId == child.eid -> true
      child == mainPanel -> true
      child == header -> true
      child == leftPanel -> leftPanel.visible
      child == rightPanel -> rightPanel.visible
      child == bottomPanel -> bottomPanel.visible
      // Any overlay below the top one is reported hidden.
      child.eid in overlayOrder -> false
      else -> error("$child is not a child!")
    }
  }

  /**
   * Visibility is only ever raised here: a hidden panel with activate false stays hidden, and one
   * with activate true becomes visible, while a visible panel stays visible either way. The header
   * has no visible attribute, so only focus applies to it.
   */
  override fun ChangeScope.showChild(child: LayoutEntity, opts: ShowOpts) {
    when (child) {
      mainPanel -> {
        mainPanel[SplitPanelEntity.visibleAttr] = mainPanel.visible || opts.activate
        if (opts.focus) {
          this@FleetWindowLayoutEntity[FocusPlaceAttr] = FleetWindowFocusPlace.MainPanel
        }
      }
      leftPanel -> {
        leftPanel[SplitPanelEntity.visibleAttr] = leftPanel.visible || opts.activate
        if (opts.focus) {
          this@FleetWindowLayoutEntity[FocusPlaceAttr] = FleetWindowFocusPlace.LeftPanel
        }
      }
      rightPanel -> {
        rightPanel[SplitPanelEntity.visibleAttr] = rightPanel.visible || opts.activate
        if (opts.focus) {
          this@FleetWindowLayoutEntity[FocusPlaceAttr] = FleetWindowFocusPlace.RightPanel
        }
      }
      bottomPanel -> {
        bottomPanel[SplitPanelEntity.visibleAttr] = bottomPanel.visible || opts.activate
        if (opts.focus) {
          this@FleetWindowLayoutEntity[FocusPlaceAttr] = FleetWindowFocusPlace.BottomPanel
        }
      }
      header -> {
        if (opts.focus) {
          this@FleetWindowLayoutEntity[FocusPlaceAttr] = FleetWindowFocusPlace.Header
        }
      }
      else -> error("$child is not a child!")
    }
  }

  /**
   * Only overlay eids are removed, keeping the order of the rest; detaching a panel or header eid
   * changes nothing.
   */
  override fun detachChild(changeScope: ChangeScope, child: Int) {
    if (child in overlayOrder) {
      with(changeScope) {
        this@FleetWindowLayoutEntity[WindowRootLayoutEntity.overlayOrderAttr] = overlayOrder.filter { it != child }.toBifurcan()
      }
    }
  }

  /**
   * Plain positions return the panel's active group, while positions naming a half go through
   * tabGroupForSplitPart, which may create a split and so needs the ChangeScope.
   */
  override fun ChangeScope.tabGroupForToolPosition(toolPosition: ToolPosition): TabGroupEntity {
    return when (toolPosition) {
      ToolPosition.LeftPanel -> leftPanel.active
      ToolPosition.LeftPanelTop -> tabGroupForSplitPart(leftPanel, SplitPart.FIRST)
      ToolPosition.LeftPanelBottom -> tabGroupForSplitPart(leftPanel, SplitPart.SECOND)
      ToolPosition.MainPanel -> mainPanel.active
      ToolPosition.RightPanel -> rightPanel.active
      ToolPosition.RightPanelTop -> tabGroupForSplitPart(rightPanel, SplitPart.FIRST)
      ToolPosition.RightPanelBottom -> tabGroupForSplitPart(rightPanel, SplitPart.SECOND)
      ToolPosition.BottomPanel -> bottomPanel.active
      ToolPosition.BottomPanelLeft -> tabGroupForSplitPart(bottomPanel, SplitPart.FIRST)
      ToolPosition.BottomPanelRight -> tabGroupForSplitPart(bottomPanel, SplitPart.SECOND)
    }
  }

  /**
   * With two or more splits, FIRST takes splits[0] and SECOND takes splits[1], cast to
   * TabGroupEntity. With a single split, an empty active group is reused for either part;
   * otherwise openNewSplit adds a split on the requested side.
   */
  private fun ChangeScope.tabGroupForSplitPart(panel: SplitPanelEntity, splitPart: SplitPart) =
    if (panel.splits.size > 1) {
      val tabGroup = if (splitPart == SplitPart.FIRST) panel.splits[0] else panel.splits[1]
      tabGroup as TabGroupEntity
    }
    else {
      val tabGroup = panel.active
      if (tabGroup.tabs.isEmpty()) tabGroup
      else openNewSplit(panel, panel.splitLayout, splitPart)
    }

  companion object : EntityType<FleetWindowLayoutEntity>(FleetWindowLayoutEntity::class, ::FleetWindowLayoutEntity, WindowRootLayoutEntity) {
    val HeaderAttr: Required<WindowHeaderEntity> = requiredRef("header")

    val RightPanelAttr: Required<SplitPanelEntity> = requiredRef("rightPanel", RefFlags.CASCADE_DELETE_BY)

    val LeftPanelAttr: Required<SplitPanelEntity> = requiredRef("leftPanel", RefFlags.CASCADE_DELETE_BY)

    val BottomPanelAttr: Required<SplitPanelEntity> = requiredRef("bottomPanel", RefFlags.CASCADE_DELETE_BY)

    val MainPanelAttr: Required<SplitPanelEntity> = requiredRef("mainPanel", RefFlags.CASCADE_DELETE_BY)

    val FocusPlaceAttr: Required<FleetWindowFocusPlace> = requiredTransient("focusPlace")
  }
}
