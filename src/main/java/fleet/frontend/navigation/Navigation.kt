/*
 * Routes navigation requests to views and places them in the window's tab groups. File locations
 * are first given a file descriptor, caret positions and title in their navigation parameters,
 * then dispatched to a concrete view location, which re-enters the generic path. That path picks a
 * target tab group from the show options. It either re-runs navigation inside an existing tab
 * showing the same location or creates a new view and puts it in a new, preview or split tab
 * within a change transaction. Each path logs an opened event with the file type and anonymized
 * size when a file address is known.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.common.log
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.fus.ReportUtil
import fleet.frontend.fus.anonymize2
import fleet.frontend.layout.FleetWindowLayoutEntity
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.SplitLayout
import fleet.frontend.layout.SplitPanelEntity
import fleet.frontend.layout.TabContent
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.addTab
import fleet.frontend.layout.getOrCreateSplit
import fleet.frontend.layout.layout
import fleet.frontend.layout.openNewSplit
import fleet.frontend.layout.parentOrSelf
import fleet.frontend.layout.resetPreviewForTab
import fleet.frontend.layout.show
import fleet.frontend.layout.tabGroup
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.kernel.withEntities
import fleet.navigation.common.api.ViewLocation
import fleet.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/**
 * Created on first use, shared by every function below.
 */
private val logger by lazy { KLoggers.logger {} }

/**
 * Returns null without navigating when the location has no file view form.
 */
suspend fun navigate(location: Location, showOpts: ShowOpts): ViewEntity<*>? {
  val viewLocation = location.toFileViewLocation()
  return viewLocation?.let {
    navigate(
      fileViewId,
      it,
      showOpts
    )
  }
}

/**
 * A null offset leaves caretPositions null, so no caret parameter is set downstream.
 */
suspend fun navigate(
  fileAddress: FileAddress,
  offset: Long? = null,
  showOpts: ShowOpts
): ViewEntity<*>? {
  return navigate(
    fileViewId,
    FileViewLocation(
      location = NavigationLocation.File(fileAddress),
      caretPositions = offset?.let {
        listOf(NavigationCaretPosition.Offset(it))
      }
    ),
    showOpts
  )
}

/**
 * An explicit tool anchor's position takes precedence over the view type's default position.
 */
private fun ViewTypeEntity<*>.toolPosition(): ToolPosition? = toolAnchor()?.position ?: desc.defaultPosition

@Suppress("UNCHECKED_CAST")
suspend fun <T> navigate(
  viewLocation: ViewLocation<T>,
  showOpts: ShowOpts,
  scopeJob: Job? = null
): ViewEntity<*>? {
  if (viewLocation.id == fileViewId) {
    // Any location carrying fileViewId must be a FileViewLocation, or the cast throws
    // ClassCastException.
    val fileViewLocation = (viewLocation.location as FileViewLocation).let { location ->
      location.copy(navigationParameters = location.navigationParameters.update {
        set(NavigationParameters.fileDescriptor, when (val navigationLocation = location.location) {
          is NavigationLocation.Document -> FileDescriptor.Document(
            navigationLocation.documentId,
            navigationLocation.version,
            navigationLocation.fallbackFileAddress
          )
          is NavigationLocation.File -> FileDescriptor.Address(navigationLocation.fileAddress)
        })
        // Caret positions and title are set only when present, so values already in
        // navigationParameters are kept otherwise.
        location.caretPositions?.let {
          set(EditorNavigationParameters.navigationCaretPositions, it)
        }
        location.customTitle?.let {
          set(NavigationParameters.editorTitle, it)
        }
      })
    }
    val fileData = calculateFileNavigationData(fileViewLocation.location)
    val dispatchedViewLocation = dispatchFileLocation(fileViewLocation.navigationParameters, fileData)
    // No dispatcher matched, so nothing is opened and the caller gets null.
    if (dispatchedViewLocation == null) {
      logger.info { "navigation was called, but no navigator was found for $viewLocation" }
      return null
    }
    // Reports only for locations with a file address; an unknown size is logged as -1.
    fileViewLocation.location.fileAddress?.let {
      NavigationReports.openedEvent.log(NavigationReports.NavigationType.NavigateToView, ReportUtil.getFileType(it),
                                        fileData.fileSize?.let { size -> anonymize2(size.KB) } ?: -1L)
    }
    return navigate(dispatchedViewLocation, showOpts, scopeJob)
  }

  // Without an explicit tab group, an opening request goes to the group for the view type's tool
  // position. The options stay unchanged when the type or its position is unknown.
  val showOptsWithAdjustedTabGroup = if (showOpts.tabGroup == null && showOpts.open) {
    ViewTypeEntity.byId(viewLocation.id)?.toolPosition()?.let { toolPosition ->
      val tabGroup = change {
        showOpts.window.layout().run { tabGroupForToolPosition(toolPosition) }
      }
      showOpts.copy(tabGroup = tabGroup)
    } ?: showOpts
  }
  else showOpts

  // Explicit group wins; nothing when not opening; when not focusing and the source lies in this
  // window's layout, an unfocused split keeps focus where it is; otherwise the last focused
  // panel's active group.
  val requestedTabGroup = showOptsWithAdjustedTabGroup.tabGroup ?: when {
    !showOptsWithAdjustedTabGroup.open -> null
    !showOptsWithAdjustedTabGroup.focus &&
    showOptsWithAdjustedTabGroup.window.layout() == showOptsWithAdjustedTabGroup.source?.parentOrSelf(SplitPanelEntity::class) ->
      unfocusedSplit(showOptsWithAdjustedTabGroup.window)
    else -> showOptsWithAdjustedTabGroup.window.layout().lastFocusedPanel.active
  }

  // For openInSplit the last sibling split is used, e.g. splits [A, B] give B, but a lone [A]
  // gives null. addTabNavigated then picks or creates a split. The parent must be a
  // SplitPanelEntity.
  val tabGroup = requestedTabGroup?.let { group ->
    if (showOptsWithAdjustedTabGroup.openInSplit) {
      val splits = (group.parent as SplitPanelEntity).splits
      splits.takeIf { it.size > 1 }?.last() as? TabGroupEntity
    }
    else group
  }

  return spannedScope("navigate", {
    set("viewLocation", viewLocation.toString())
  }) {
    withEntities(*listOfNotNull(tabGroup).toTypedArray()) {
      // Existing tabs are looked up only when opening without forced reopening; the view type must
      // be registered or the !! throws.
      val existingViewPair = if (showOptsWithAdjustedTabGroup.open && !showOptsWithAdjustedTabGroup.reopenExistingTab) {
        val viewType = ViewTypeEntity.byId(viewLocation.id)!!.desc

        // The requested group is searched first. If the view type navigates across groups, all
        // other groups follow, most used first, and the first match wins.
        val tabGroupsToLookupIn = listOfNotNull(tabGroup) + (if (viewType.navigateAcrossTabGroups) TabGroupEntity.all().filter { tabGroup != it }.sortedByDescending { it.useCounter }
        else emptyList())

        tabGroupsToLookupIn.firstNotNullOfOrNull {
          it.findExistingTab(viewLocation)
        }
      }
      else null

      val existingTab = existingViewPair?.first
      val navigator = existingViewPair?.second
      // Reusing a tab returns its realized view, or null if the tab content is not realized.
      if (existingTab != null && navigator != null) {
        val location = viewLocation.location
        if (location is FileViewLocation) {
          location.location.fileAddress?.let {
            val fileData = calculateFileNavigationData(location.location)
            NavigationReports.openedEvent.log(NavigationReports.NavigationType.NavigateToExistingTab, ReportUtil.getFileType(it),
                                              fileData.fileSize?.let { size -> anonymize2(size.KB) } ?: -1L)
          }
        }
        navigateInExistingView(viewLocation, showOptsWithAdjustedTabGroup, existingTab, navigator)
        return@withEntities (existingTab.content as? TabContent.Realized)?.viewEntity as? ViewEntity<T>
      }

      // Creation failures are logged and turned into a null result instead of propagating.
      catching {
        createView(viewLocation) { newView ->
          if (scopeJob != null) {
            val transactor = coroutineContext.transactor
            // the created view is removed once the scope job completes exceptionally
            scopeJob.invokeOnCompletion { cause ->
              if (cause != null) {
                transactor.changeAsync {
                  // The view may already have been deleted elsewhere, so existence is checked
                  // before deleting.
                  if (newView.exists()) {
                    newView.delete()
                  }
                }
              }
            }
          }
          // When not opening, the view is created but placed in no tab.
          if (showOptsWithAdjustedTabGroup.open) {
            // The resolved tabGroup may be null here; addTabNavigated then chooses an unfocused
            // split or creates one.
            addTabNavigated(newView, viewLocation, showOptsWithAdjustedTabGroup.copy(tabGroup = tabGroup))
          }
        }?.first
      }.onFailure {
        logger.error(it) { "Failed to navigate to $viewLocation" }
      }.onSuccess {
        val location = viewLocation.location
        // New-tab events are logged only when the view was actually opened.
        if (showOptsWithAdjustedTabGroup.open && location is FileViewLocation) {
          location.location.fileAddress?.let {
            val fileData = calculateFileNavigationData(location.location)
            NavigationReports.openedEvent.log(NavigationReports.NavigationType.NewTab, ReportUtil.getFileType(it),
                                              fileData.fileSize?.let { size -> anonymize2(size.KB) } ?: -1L)
          }
        }
      }.getOrNull()
    }
  }
}

/**
 * Adapter from raw parameters to the ViewLocation-based navigate, kept for older callers.
 */
@Deprecated("use navigate(ViewLocation, ShowOpts)")
suspend fun navigate(
  parameters: NavigationParameters,
  showOpts: ShowOpts,
  scopeJob: Job? = null
): ViewEntity<*>? {
  return spannedScope("navigate", {
    set("parameters", parameters.toString())
  }) {
    val viewLocation = parameters.toViewLocation<Any?>()
    if (viewLocation != null) {
      return@spannedScope navigate(viewLocation, showOpts, scopeJob)
    }
    else {
      // A file descriptor takes precedence over a bare file address.
      val location = parameters.fileDescriptor?.navigationLocation() ?: parameters.fileAddress?.let {
        NavigationLocation.File(it)
      }
      if (location != null) {
        // The original parameters travel along so the file path can merge its own keys into them.
        val fileViewLocation = FileViewLocation(location,
                                                parameters.data[EditorNavigationParameters.navigationCaretPositions],
                                                parameters.data[NavigationParameters.editorTitle],
                                                parameters)
        return@spannedScope navigate(fileViewId, fileViewLocation, showOpts, scopeJob)
      }
    }
    // Reached only when neither a view location nor a file location could be derived.
    logger.info { "navigation was called, but no navigator was found for specified parameters $parameters" }
    null
  }
}

/**
 * coroutineScope waits for all work started by the navigator before the tab is shown. A navigator
 * failure is logged and the tab is still opened. Returns a history entry only when opening and the
 * tab still exists.
 */
suspend fun <T> navigateInExistingView(
  viewLocation: ViewLocation<T>?,
  showOpts: ShowOpts,
  existingTab: TabEntity,
  navigator: Navigation?,
): NavigationHistoryEntryEntity? {
  catching {
    coroutineScope { navigator?.run { navigate() } }
  }.onFailure {
    logger.error(it) { "Failed to navigate to $viewLocation" }
  }
  if (!showOpts.open) return null
  return change {
    if (existingTab.exists()) {
      openExisting(existingTab, showOpts)
    }
    else {
      null
    }
  }
}

@Suppress("UNCHECKED_CAST")
private fun <T> ChangeScope.addTabNavigated(
  newView: ViewEntity<T>,
  viewLocation: ViewLocation<T>,
  showOpts: ShowOpts,
): NavigationHistoryEntryEntity? {
  // Callers must only add tabs for opening requests.
  require(showOpts.open)
  // With no group found, a new horizontal split of the main panel is opened; openInSplit gets or
  // creates a split beside the requested group.
  val requestedTabGroup = showOpts.tabGroup ?: unfocusedSplit(showOpts.window)
  val tabGroup = if (requestedTabGroup == null) {
    openNewSplit((showOpts.window.layout() as FleetWindowLayoutEntity).mainPanel, SplitLayout.Horizontal)
  }
  else if (showOpts.openInSplit) {
    getOrCreateSplit(requestedTabGroup.parent as SplitPanelEntity)
  }
  else {
    requestedTabGroup
  }

  // Three cases: forced reopen adds a duplicate tab, no existing tab adds a new one, otherwise the
  // new view is discarded.
  val existingTab = tabGroup.findExistingTab(viewLocation)?.first
  if (existingTab != null && showOpts.reopenExistingTab) {
    val newTab = TabEntity.new()
    newView[LayoutEntity.parentAttr] = newTab
    tabGroup.addTab(newTab, showOpts)
    return if (showOpts.savePositionInHistory) {
      tabGroup.navigationHistory.addPlace(newView as ViewEntity<Any>, true)
    }
    else null
  }
  else if (existingTab == null) {
    // Preview mode reuses the group's preview tab by replacing its content, or creates a tab and
    // marks it as the preview.
    val newTab = if (isOpenInPreview(showOpts)) {
      val previewTab = tabGroup.preview
      if (previewTab != null) {
        previewTab.replaceContent(newView)
        show(previewTab, showOpts)
        previewTab
      }
      else {
        val newTab = TabEntity.new()
        newView[LayoutEntity.parentAttr] = newTab
        tabGroup.addTab(newTab, showOpts)
        tabGroup[TabGroupEntity.PreviewAttr] = newTab
        newTab
      }
    }
    else {
      val newTab = TabEntity.new()
      newView[LayoutEntity.parentAttr] = newTab
      tabGroup.addTab(newTab, showOpts)
      newTab
    }
    return if (showOpts.savePositionInHistory) {
      tabGroup.navigationHistory.addPlace(newView as ViewEntity<Any>, true)
    }
    else null
  }
  else {
    // Another tab already shows this location, so the freshly created view is dropped and the
    // existing tab is shown instead.
    logger.debug { "Deleting new tab entity $newView because another one exists" }
    newView.delete()
    return openExisting(existingTab, showOpts)
  }
}

/**
 * A missing tab is only logged, but a tab without a tab group throws IllegalArgumentException.
 */
private fun ChangeScope.openExisting(existingTab: TabEntity, showOpts: ShowOpts): NavigationHistoryEntryEntity? {
  if (!existingTab.exists()) {
    logger.error { "don't know how to navigate here, existing tab is no longer exists" }
  }
  val tabGroup =
    existingTab.tabGroup ?: throw IllegalArgumentException("tab $existingTab is detached from tab group, don't know how to navigate here")
  // A non-preview navigation clears the preview status of the tab so it stays open.
  if (!isOpenInPreview(showOpts)) {
    resetPreviewForTab(existingTab)
  }
  show(existingTab, showOpts)
  return if (showOpts.savePositionInHistory) {
    (existingTab.content as? TabContent.Realized)?.viewEntity?.let { tabGroup.navigationHistory.addPlace(it, true) }
  }
  else null
}

/**
 * Prefers the last focused panel's active group when it has lost focus, else the first unfocused
 * group in the main panel; null when every group is focused. The layout must be a
 * FleetWindowLayoutEntity.
 */
private fun unfocusedSplit(window: WindowEntity): TabGroupEntity? {
  val lastFocused = window.layout().lastFocusedPanel.active
  return if (!lastFocused.isFocused()) {
    lastFocused
  }
  else {
    val windowEntity = window.layout() as FleetWindowLayoutEntity
    windowEntity.mainPanel.findTabGroup { !it.isFocused() }
  }
}

/**
 * Preview is used only when both the caller prefers it and the editor preview-tab setting is on.
 */
private fun isOpenInPreview(showOpts: ShowOpts): Boolean =
  showOpts.preferPreviewTab && queryFrontendSettings(EditorSettingsKeys.previewTab)
