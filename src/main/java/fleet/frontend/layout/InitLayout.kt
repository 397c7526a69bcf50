/*
 * Builds the entity graph for a new window inside a ChangeScope. createWindow makes the
 * WindowEntity, runs a layout builder, then adds a 1280 by 800 WindowPosition. The default builder
 * creates a header and four split panels, each with one empty tab group, and links every child
 * back through parentAttr.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import fleet.dock.connectors.Skeleton
import fleet.frontend.navigation.newNavigationHistoryEntity
import fleet.util.EnumSet
import fleet.util.enumSetOf
import fleet.util.enumSetOfAll
import fleet.util.enumSetOfNone
import kotlinx.collections.immutable.persistentListOf
import noria.windowManagement.api.Size

/**
 * Creates a panel that holds the given tab groups, with active index 0 and an even 0.5 split
 * ratio, then makes the panel the parent of each group.
 */
fun ChangeScope.splitPanel(
    tabGroups: List<TabGroupEntity>,
    availableSplitLayouts: EnumSet<AvailableSplitLayout> = enumSetOfNone(),
    visible: Boolean = false
): SplitPanelEntity {
  val splitPanel = new(SplitPanelEntity) {
    this[SplitPanelEntity.visibleAttr] = visible
    this[SplitPanelEntity.availableLayoutsAttr] = availableSplitLayouts
    this[SplitPanelEntity.activeIndexAttr] = 0
    // Vertical wins whenever it is allowed, so enumSetOfAll() gives Vertical, while an empty or
    // Horizontal-only set gives Horizontal.
    this[SplitPanelEntity.splitLayoutAttr] = if (availableSplitLayouts.contains(AvailableSplitLayout.Vertical)) SplitLayout.Vertical else SplitLayout.Horizontal
    this[SplitPanelEntity.lastSplitRatioAttr] = 0.5f
    this[SplitPanelEntity.splitsAttr] = tabGroups
  }
  // The panel must exist before it can be a parent value; without these links windowPanel cannot
  // place the groups.
  for (splitGroup in tabGroups) {
    splitGroup[LayoutEntity.parentAttr] = splitPanel
  }
  return splitPanel
}

fun ChangeScope.createWindow(
  skeleton: Skeleton? = null,
  windowIdToReuse: Long? = null,
  initLayout: ChangeScope.(WindowEntity) -> WindowRootLayoutEntity = { w ->
    initFleetWindowLayout(w)
  }
): WindowEntity {
  val window = new(WindowEntity) {
    this[WindowEntity.defaultTitleAttr] = "Fleet"
    this[WindowEntity.focusedAttr] = false
    this[WindowEntity.windowIdToReuseAttr] = windowIdToReuse
    this[WindowEntity.skeletonAttr] = skeleton
    this[WindowEntity.expectingToBeReusedAttr] = false
    this[WindowEntity.renamingWorkspaceAttr] = false
  }

  // The returned layout is not kept here, so it reaches the window only through what the builder
  // writes, as initFleetWindowLayout does with windowAttr.
  initLayout(window)

  new(WindowPosition) {
    this[WindowPosition.windowAttr] = window
    this[WindowPosition.sizeAttr] = Size(1280f, 800f)
    this[WindowPosition.screenRelativePositionAttr] = null
    this[WindowPosition.screenIdAttr] = null
    this[WindowPosition.maximizedAttr] = false
    this[WindowPosition.fullScreenAttr] = false
  }

  return window
}

internal fun ChangeScope.initFleetWindowLayout(
  windowEntity: WindowEntity,
  mainPanel: ((WindowEntity) -> SplitPanelEntity)? = null,
): FleetWindowLayoutEntity {
  // A caller-supplied mainPanel replaces the default, which allows every split layout and is the
  // only panel created visible.
  val layoutMainPanel = mainPanel?.invoke(windowEntity) ?: splitPanel(
    tabGroups = oneEmptyGroup(),
    availableSplitLayouts = enumSetOfAll(),
    visible = true,
  )

  // The side panels allow only vertical splits and the bottom panel only horizontal, so splitPanel
  // picks those layouts; all three start hidden.
  val leftPanel = splitPanel(
    tabGroups = oneEmptyGroup(),
    availableSplitLayouts = enumSetOf(AvailableSplitLayout.Vertical),
  )
  val bottomPanel = splitPanel(
    tabGroups = oneEmptyGroup(),
    availableSplitLayouts = enumSetOf(AvailableSplitLayout.Horizontal),
  )
  val rightPanel = splitPanel(
    tabGroups = oneEmptyGroup(),
    availableSplitLayouts = enumSetOf(AvailableSplitLayout.Vertical),
  )

  val header = new(WindowHeaderEntity) {
    this[WindowHeaderEntity.ActivePopupAttr] = MainToolbarPopup.None
  }

  val layout: FleetWindowLayoutEntity = new(FleetWindowLayoutEntity) {
    this[FleetWindowLayoutEntity.FocusPlaceAttr] = FleetWindowFocusPlace.MainPanel
    this[FleetWindowLayoutEntity.HeaderAttr] = header
    this[FleetWindowLayoutEntity.MainPanelAttr] = layoutMainPanel
    this[FleetWindowLayoutEntity.LeftPanelAttr] = leftPanel
    this[FleetWindowLayoutEntity.BottomPanelAttr] = bottomPanel
    this[FleetWindowLayoutEntity.RightPanelAttr] = rightPanel
    this[WindowRootLayoutEntity.windowAttr] = windowEntity
    this[WindowRootLayoutEntity.overlayOrderAttr] = fleet.util.bifurcan.List()
  }

  // Parent links are written once the layout exists, closing the two-way link with its five
  // children.
  header[LayoutEntity.parentAttr] = layout
  layoutMainPanel[LayoutEntity.parentAttr] = layout
  leftPanel[LayoutEntity.parentAttr] = layout
  bottomPanel[LayoutEntity.parentAttr] = layout
  rightPanel[LayoutEntity.parentAttr] = layout

  updateLayoutShowCounter(layout)
  return layout
}

/**
 * The group is wrapped in a list to fit the tabGroups parameter of splitPanel.
 */
internal fun ChangeScope.oneEmptyGroup(): List<TabGroupEntity> =
  listOf(new(TabGroupEntity) {
    this[TabGroupEntity.HistoryAttr] = persistentListOf()
    this[TabGroupEntity.NavigationHistoryAttr] = newNavigationHistoryEntity()
  })
