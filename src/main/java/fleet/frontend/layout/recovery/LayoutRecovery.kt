/*
 * Saves and restores the window layout between runs. storeCurrentLayout walks every WindowEntity,
 * turns its four panels into nested SplitPanelEntityData and TabGroupEntityData records (each tab
 * reduced to navigation parameters), and writes them as one JSON list to LocalStorage.
 * recoverWindow goes the other way inside a ChangeScope: it builds the main panel fresh while
 * creating the window, then writes stored state into the other, already existing panels, turning
 * every tab into a navigation thunk tab. withFleetLayoutRecovery fixes the order: recover first,
 * run the body, then store on either normal or exceptional exit.
 */
package fleet.frontend.layout.recovery

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.requireChangeScope

import fleet.api.FileAddress
import fleet.dock.api.LocalStorage
import fleet.dock.api.putString
import fleet.frontend.layout.AvailableSplitLayout
import fleet.frontend.layout.FleetWindowLayoutEntity
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.SplitPanelEntity
import fleet.frontend.layout.TabContent
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowPosition
import fleet.frontend.layout.addTab
import fleet.frontend.layout.createWindow
import fleet.frontend.layout.displayName
import fleet.frontend.layout.initFleetWindowLayout
import fleet.frontend.layout.layout
import fleet.frontend.layout.openNewSplit
import fleet.frontend.layout.tabs
import fleet.frontend.layout.windowPosition
import fleet.frontend.navigation.NavigationContext
import fleet.frontend.navigation.NavigationParameterKey
import fleet.frontend.navigation.NavigationParameters
import fleet.frontend.navigation.NavigationThunkParameters
import fleet.frontend.navigation.ViewHeader
import fleet.frontend.navigation.createNavigationThunkTab
import fleet.frontend.navigation.header
import fleet.frontend.navigation.newNavigationHistoryEntity
import fleet.frontend.navigation.persistentLocation
import fleet.frontend.navigation.toNavigationParameters
import fleet.frontend.reporting.PerformanceReports
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.terminalViewTypeId
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.EnumSet
import fleet.util.indexOfOrNull

import kotlin.coroutines.coroutineContext

import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import noria.windowManagement.api.Point
import noria.windowManagement.api.Rectangle
import noria.windowManagement.api.Size

/**
 * Parameter key of an older tab format, read only by navigationParamsMigration to rewrite such
 * tabs as terminal views.
 */
private val TerminalWorkingDirectory = NavigationParameterKey("TerminalWorkingDirectory", FileAddress.serializer())

/**
 * Converts edge coordinates to origin plus size, e.g. left 10, top 20, right 110, bottom 70 gives
 * origin (10, 20) and size 100 x 50.
 */
fun PRect.toRectangle(): Rectangle = Rectangle(
  origin = Point(left, top),
  size = Size(right - left, bottom - top),
)

/**
 * Needs both x and y of the screen-relative position; if either is missing the result is null and
 * storeWindow falls back to a rectangle at the origin.
 */
fun WindowPosition.toPRect(): PRect? {
  val left = screenRelativePosition?.x ?: return null
  val top = screenRelativePosition?.y ?: return null
  return PRect(
    left = left,
    top = top,
    right = left + size.width,
    bottom = top + size.height
  )
}

/**
 * The order left, main, bottom, right is shared with recovery: recoverWindow treats index 1 as the
 * main panel and pairs stored panels with live ones by position. Any other layout yields an empty
 * list, so such a window is stored without panels.
 */
private fun WindowEntity.panels(): List<SplitPanelEntity> =
  when (val layout = layout()) {
    is FleetWindowLayoutEntity -> {
      listOf(
        layout.leftPanel,
        layout.mainPanel,
        layout.bottomPanel,
        layout.rightPanel,
      )
    }
    else -> emptyList()
  }

/**
 * When the position is unknown the stored rect keeps the current size at origin 0,0, so recovery
 * still restores the window size.
 */
private fun storeWindow(window: WindowEntity): WindowEntityData = WindowEntityData(
  rect = window.windowPosition.toPRect() ?: PRect(0f, 0f, window.windowPosition.size.width, window.windowPosition.size.height),
  screenId = window.windowPosition.screenId,
  null,
  panels = window.panels().map { splitPanelEntityData(it) },
  maximized = window.windowPosition.maximized,
  fullScreen = window.windowPosition.fullScreen,
)

/**
 * Records at most the first two splits; each slot is stored either as a tab group or as a nested
 * split, depending on its type, and the other field of that slot stays null. first() throws if the
 * panel has no splits.
 */
fun splitPanelEntityData(panel: SplitPanelEntity): SplitPanelEntityData =
  SplitPanelEntityData(
    visible = panel.visible,
    length = panel.length,
    firstChild = panel.splits.first().let { it as? TabGroupEntity }?.let { tabGroupEntityData(it) },
    secondChild = panel.splits.getOrNull(1)?.let { it as? TabGroupEntity }?.let { tabGroupEntityData(it) },
    firstChildSplit = panel.splits.first().let { it as? SplitPanelEntity }?.let { splitPanelEntityData(it) },
    secondChildSplit = panel.splits.getOrNull(1)?.let { it as? SplitPanelEntity }?.let { splitPanelEntityData(it) },
    active = panel.activeIndex,
    splitLayout = panel.splitLayout,
    splitRatio = panel.lastSplitRatio,
  )

/**
 * Tabs whose content yields no parameters are dropped. Realized tabs are saved through their
 * view's persistent location, loading tabs reuse their thunk parameters.
 */
private fun tabGroupEntityData(tabGroupEntity: TabGroupEntity): TabGroupEntityData =
  tabGroupEntity.tabs.mapNotNull { tab ->
    when (val content = tab.content) {
      is TabContent.Realized -> content.viewEntity.persistentLocation()?.toNavigationParameters()
      is TabContent.Loading -> content.thunk.params
    }?.let { navigationParameters ->
      val header: ViewHeader = tab.header()
      // Display name, icon key and pin state are copied into the parameters so a restored thunk
      // tab can show its header and pin before its content loads.
      NavigationParameters(
        navigationParameters.data.mut().apply {
          set(NavigationThunkParameters.displayName, header.displayName)
          header.icon?.name?.let { icon -> set(NavigationThunkParameters.iconKey, icon) }
          set(NavigationThunkParameters.isPinned, tab.isPinned)
        }.build()
      )
    }?.let { tab to it }
  }.let { navigationParameters ->
    val tabs = navigationParameters.map { it.first }
    // active is looked up among the kept tabs only, so dropped tabs do not shift it; it is null
    // when the active tab was itself dropped.
    TabGroupEntityData(
      null,
      null,
      children = navigationParameters.map { it.second },
      active = tabs.indexOfOrNull(tabGroupEntity.active)
    )
  }


/**
 * Recreates one stored window: creates the window entity, applies its stored position, then fills
 * the side panels from the stored panel list.
 */
internal fun ChangeScope.recoverWindow(
  parentJob: CompletableJob,
  data: WindowEntityData,
  reportContext: PerformanceReports.StartupReportContext,
) {
  val children = data.panels
  // Index 1 is the main panel, matching the order produced by panels().
  val mainPanelData = children?.getOrNull(1)
  // The main panel is built through the initFleetWindowLayout callback so the layout is created
  // with restored content; without data the callback is null.
  val window = createWindow { newWindow ->
    initFleetWindowLayout(windowEntity = newWindow, mainPanel = mainPanelData?.let { d ->
      { w: WindowEntity -> restorePanel(w, d, parentJob, reportContext) }
    })
  }
  restoreWindowPosition(data, window.windowPosition)
  children?.let {
    // zip stops at the shorter list; the pair for the main panel is skipped inside
    // recoverSplitPanelEntity because that panel was already built above.
    window.panels().zip(children).forEach { (entity, panelData) ->
      recoverSplitPanelEntity(entity, panelData, parentJob, reportContext, window)
    }
  }
}

/**
 * put data in existing entity inside context
 * may rewrite existing data; the main panel of the window is left untouched
 */
fun ChangeScope.recoverSplitPanelEntity(
  panel: SplitPanelEntity,
  panelData: SplitPanelEntityData,
  parentJob: CompletableJob,
  reportContext: PerformanceReports.StartupReportContext,
  window: WindowEntity,
) {
  if (panel != (window.layout() as? FleetWindowLayoutEntity)?.mainPanel) {
    set(panel, SplitPanelEntity.activeIndexAttr, panelData.active ?: 0)
    set(panel, SplitPanelEntity.lengthAttr, panelData.length)
    set(panel, SplitPanelEntity.lastSplitRatioAttr, panelData.splitRatio)
    set(panel, SplitPanelEntity.splitLayoutAttr, panelData.splitLayout)
    // A stored second child means the panel was split, so a second tab group is opened before the
    // pairing below.
    if (panelData.secondChild != null) {
      openNewSplit(panel = panel, layout = panelData.splitLayout)
    }
    // Pairs existing tab groups with stored groups by position; nested split children stored in
    // firstChildSplit and secondChildSplit are not consulted on this path.
    val children = panel.splits.filterIsInstance<TabGroupEntity>().zip(
      listOfNotNull(panelData.firstChild, panelData.secondChild)
    )
    children.forEach { (c, d) ->
      recoverTabGroup(data = d, panelData = panelData, c, parentJob, reportContext, window)
    }
    set(panel, SplitPanelEntity.visibleAttr, panelData.visible)
  }
}

/**
 * Builds a new panel subtree recursively: children are created first so they can be listed in
 * splitsAttr, then each child's parentAttr is pointed back at the new panel.
 */
internal fun ChangeScope.restorePanel(
  window: WindowEntity,
  panelData: SplitPanelEntityData,
  parentJob: CompletableJob,
  reportContext: PerformanceReports.StartupReportContext,
): SplitPanelEntity {
  val children = listOf(
    restoreChildGroupOrPanel(
      window, parentJob, reportContext, panelData,
      panelData.firstChild, panelData.firstChildSplit,
    ),
    restoreChildGroupOrPanel(
      window, parentJob, reportContext, panelData,
      panelData.secondChild, panelData.secondChildSplit,
    ),
  )
  return new(SplitPanelEntity) {
    it.set(SplitPanelEntity.activeIndexAttr, panelData.active ?: 0)
    it.set(SplitPanelEntity.lengthAttr, panelData.length)
    it.set(SplitPanelEntity.lastSplitRatioAttr, panelData.splitRatio)
    it.set(SplitPanelEntity.splitLayoutAttr, panelData.splitLayout)
    it.set(SplitPanelEntity.visibleAttr, panelData.visible)
    // The restored panel allows every split layout, whatever was stored.
    it.set(SplitPanelEntity.availableLayoutsAttr, EnumSet.allOf<AvailableSplitLayout>())
    // Empty slots (null children) are left out, so a panel with one stored child gets a single
    // split.
    it.set(SplitPanelEntity.splitsAttr, children.filterNotNull())
  }.also { splitPanel ->
    children.forEach { child ->
      child?.let { set(it, LayoutEntity.parentAttr, splitPanel) }
    }
  }
}

/**
 * Not a ChangeScope extension, so it relies on requireChangeScope to find a change scope in the
 * calling context.
 */
private fun restoreWindowPosition(
  data: WindowEntityData,
  windowPosition: WindowPosition,
) {
  val windowRectangle = data.rect.toRectangle()
  requireChangeScope {
    set(windowPosition, WindowPosition.screenRelativePositionAttr, windowRectangle.origin)
    set(windowPosition, WindowPosition.screenIdAttr, data.screenId)
    set(windowPosition, WindowPosition.sizeAttr, windowRectangle.size)
    set(windowPosition, WindowPosition.maximizedAttr, data.maximized)
    set(windowPosition, WindowPosition.fullScreenAttr, data.fullScreen)
  }
}

/**
 * Tabs are added in stored order. Only the active tab of a visible panel gets priority and a job
 * parented to parentJob; every other tab gets a standalone job.
 */
private fun ChangeScope.recoverTabGroup(
  data: TabGroupEntityData,
  panelData: SplitPanelEntityData,
  tabGroup: TabGroupEntity,
  parentJob: CompletableJob,
  reportContext: PerformanceReports.StartupReportContext,
  window: WindowEntity,
) {
  data.children.map { navigationParamsMigration(it) }.forEachIndexed { index, params ->
    val isActive = index == data.active
    val requestThunkExecution = panelData.visible && isActive
    // Job(null) has no parent, so only the tab that will be shown right away is tied to parentJob.
    val thunkJob = Job(if (requestThunkExecution) parentJob else null)
    createNavigationThunkTab(
      params = params,
      priority = requestThunkExecution,
      thunkJob,
    ).also { tab ->
      attachNavigationContext(tab, reportContext)
    }.also { tab ->
      val isPinned = params.data.get(NavigationThunkParameters.isPinned)
      tabGroup.addTab(this, tab, ShowOpts(
        activate = isActive,
        pin = isPinned,
        window = window,
      ))
    }
  }
}

/**
 * Keeps at most one NavigationContext per tab: creates one if absent, otherwise replaces its
 * report context and logs an error when the two differ.
 */
internal fun ChangeScope.attachNavigationContext(
  tabToAttach: TabEntity,
  reportContext: PerformanceReports.StartupReportContext,
) {
  val existingContext = NavigationContext.tabAttr.entityOnNonUniqueAttribute(tabToAttach)
  if (existingContext == null) {
    new(NavigationContext) {
      it.set(NavigationContext.tabAttr, tabToAttach)
      it.set(NavigationContext.reportContextAttr, reportContext)
    }
  } else {
    if (existingContext.reportContext != reportContext) {
      LayoutRecovery.logger.error {
        "Trying to attach another context to the same tab.\nTab: ${tabToAttach.displayName()} ($tabToAttach)\n" +
        "Context-old: ${existingContext.reportContext}, context-new: $reportContext"
      }
    }
    set(existingContext, NavigationContext.reportContextAttr, reportContext)
  }
}

// Turns parameters that only carry a terminal working directory into terminal view parameters,
// keeping the stored display name and icon.
private fun navigationParamsMigration(navigationParameters: NavigationParameters): NavigationParameters {
  val workingDir = navigationParameters.data.get(TerminalWorkingDirectory)
  return if (workingDir != null) {
    // The rewritten tab opens a new terminal in the stored directory; of the old keys only the
    // display name and icon are carried over.
    val terminalParams = ViewLocation(terminalViewTypeId, TerminalLocation.New(workingDirectory = workingDir))
      .toNavigationParameters(TerminalLocation.serializer())
    val displayName = navigationParameters.data[NavigationThunkParameters.displayName]
    val iconKey = navigationParameters.data[NavigationThunkParameters.iconKey]
    NavigationParameters(
      terminalParams.data.mut().apply {
        if (displayName != null) {
          set(NavigationThunkParameters.displayName, displayName)
        }
        if (iconKey != null) {
          set(NavigationThunkParameters.iconKey, iconKey)
        }
      }.build()
    )
  }
  else {
    navigationParameters
  }
}

/**
 * Wrap content of an application into the scope that automatically recover layout at start,
 * and store layout when the body completes or before re-throwing a throwable.
 */
suspend fun withFleetLayoutRecovery(body: suspend CoroutineScope.() -> Unit) {
  // Throws if the coroutine context has no LocalStorage element.
  val localStorage = coroutineContext[LocalStorage]!!
  // Captured once so every tab recovered at startup shares the same report context.
  val context = PerformanceReports.captureContext()
  spannedScope("withLayoutRecovery") {
    spannedScope("layoutRecovery") {
      layoutRecoveryStep(localStorage, context)
    }

    // Catches every Throwable, cancellation included, stores the layout and rethrows, so the
    // layout is saved exactly once on each exit path.
    try {
      coroutineScope {
        body()
      }
    }
    catch (throwable: Throwable) {
      span("saving layout") {
        storeCurrentLayout(localStorage)
      }
      throw throwable
    }

    span("saving layout") {
      storeCurrentLayout(localStorage)
    }
  }
}

/**
 * Store current layout across all the windows
 */
fun storeCurrentLayout(localStorage: LocalStorage) {
  // Covers every window entity present at call time.
  val layoutInfos = WindowEntity.all().map { storeWindow(it) }

  // With no windows nothing is written, so the previously saved layout stays in storage.
  if (layoutInfos.isNotEmpty()) {
    // Serialization or storage errors are logged and not rethrown, so a failed save does not
    // replace an exception that withFleetLayoutRecovery is about to rethrow.
    try {
      val layoutStr = Json.encodeToString(ListSerializer(WindowEntityData.serializer()), layoutInfos)
      localStorage.putString(LayoutRecovery.localStorageKey44, layoutStr)
    }
    catch (x: Throwable) {
      LayoutRecovery.logger.error(x, "failed to save layout")
    }
  }
  else {
    LayoutRecovery.logger.info { "skipped storing empty layout" }
  }
}

/**
 * A stored tab group takes precedence over a nested split for the same slot; when both are null
 * the slot yields null and restorePanel drops it.
 */
private fun ChangeScope.restoreChildGroupOrPanel(
  window: WindowEntity,
  parentJob: CompletableJob,
  reportContext: PerformanceReports.StartupReportContext,
  panelData: SplitPanelEntityData,
  groupData: TabGroupEntityData?,
  panelChildData: SplitPanelEntityData?,
): LayoutEntity? =
  if (groupData != null) {
    // A new group starts with empty tab history and a fresh navigation history before the stored
    // tabs are added.
    val group = new(TabGroupEntity) {
      it.set(TabGroupEntity.HistoryAttr, persistentListOf())
      it.set(TabGroupEntity.NavigationHistoryAttr, newNavigationHistoryEntity())
    }
    recoverTabGroup(groupData, panelData, group, parentJob, reportContext, window)
    group
  }
  else {
    panelChildData?.let { restorePanel(window, it, parentJob, reportContext) }
  }
