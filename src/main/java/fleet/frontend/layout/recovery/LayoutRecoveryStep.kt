package fleet.frontend.layout.recovery

import fleet.api.FileAddress
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.getString
import fleet.frontend.layout.SplitLayout
import fleet.frontend.layout.createWindow
import fleet.frontend.navigation.NavigationParameters
import fleet.frontend.reporting.PerformanceReports
import fleet.kernel.change
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object LayoutRecovery {
  val logger = KLoggers.logger(LayoutRecovery::class)

  // Each stored shape has its own key; a start reads the newest one present.
  val localStorageKey18: LocalStorageKey = LocalStorageKey("layout", "18")
  val localStorageKey29: LocalStorageKey = LocalStorageKey("layout", "29")
  val localStorageKey44: LocalStorageKey = LocalStorageKey("layout", "44")
}

@Serializable
data class PRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

@Serializable
data class WindowEntityData(
  val rect: PRect,
  val screenId: String? = null,
  val scale: Float? = null,
  val panels: List<SplitPanelEntityData>? = null,
  val maximized: Boolean = false,
  val fullScreen: Boolean = false,
  // The shape before panels: the window's editor tab groups, side by side when split vertically.
  val verticalSplit: Boolean? = null,
  val tabGroups: List<TabGroupEntityData>? = null,
)

@Serializable
data class SplitPanelEntityData(
  val visible: Boolean = false,
  val length: Float? = null,
  val firstChild: TabGroupEntityData? = null,
  val secondChild: TabGroupEntityData? = null,
  val firstChildSplit: SplitPanelEntityData? = null,
  val secondChildSplit: SplitPanelEntityData? = null,
  val active: Int? = null,
  val splitLayout: SplitLayout = SplitLayout.Horizontal,
  val splitRatio: Float = 0.5f,
)

@Serializable
data class TabGroupEntityData(
  val visible: Boolean? = null,
  val length: Float? = null,
  val children: List<NavigationParameters> = emptyList(),
  val active: Int? = null,
)

/** An entity as the version 18 layout stored it: its type and its own data. */
@Serializable
data class LayoutInfo18(val entityType: String, val jsonElement: JsonElement)

@Serializable
data class WindowEntityData18(
  val rect: PRect,
  val screenId: String? = null,
  val scale: Float? = null,
  val verticalSplit: Boolean? = null,
  val tabGroups: List<LayoutInfo18> = emptyList(),
  val maximized: Boolean = false,
)

@Serializable
data class TabGroupEntityData18(
  val visible: Boolean? = null,
  val length: Float? = null,
  val active: Int? = null,
  val children: List<LayoutInfo18> = emptyList(),
)

@Serializable
data class EditorLayoutEntityData18(
  val fileAddress: FileAddress,
  val caretPositions: List<Long>? = null,
  val caretOffsets: List<Long>? = null,
)

/**
 * The step to panels: a window stored with tab groups gets them as its main panel's splits, beside
 * an empty hidden left panel (the other panels keep their defaults).
 */
internal fun WindowEntityData.toPanels(): WindowEntityData {
  val groups = tabGroups
  if (panels != null || groups == null) return this
  val main = SplitPanelEntityData(
    visible = true,
    firstChild = groups.getOrNull(0) ?: TabGroupEntityData(),
    secondChild = groups.getOrNull(1),
    active = 0,
    splitLayout = if (verticalSplit == true) SplitLayout.Vertical else SplitLayout.Horizontal,
  )
  return copy(panels = listOf(SplitPanelEntityData(splitLayout = SplitLayout.Vertical), main), tabGroups = null, verticalSplit = null)
}

private fun <T> decode(serializer: KSerializer<T>, stored: String): T = Json.decodeFromString(serializer, stored)

/** The stored windows in the current shape, migrating an older shape; null when none is stored. */
internal fun readStoredLayout(localStorage: LocalStorage): List<WindowEntityData>? {
  val windows = ListSerializer(WindowEntityData.serializer())
  localStorage.getString(LayoutRecovery.localStorageKey44)?.let { return decode(windows, it) }
  localStorage.getString(LayoutRecovery.localStorageKey29)?.let { stored ->
    return decode(windows, stored).map { migration29(it.toPanels()) }
  }
  localStorage.getString(LayoutRecovery.localStorageKey18)?.let { stored ->
    return decode(ListSerializer(LayoutInfo18.serializer()), stored).map { migration29(migration18(it).toPanels()) }
  }
  return null
}

/**
 * Restores the stored windows, each in its own change; returns once the active tabs of visible
 * panels are realised. Nothing stored, or a layout that fails to parse, opens a fresh window.
 */
suspend fun layoutRecoveryStep(localStorage: LocalStorage, reportContext: PerformanceReports.StartupReportContext) {
  val stored = catching { readStoredLayout(localStorage) }
    .onFailure { LayoutRecovery.logger.error(it, "failed to parse layout state") }
    .getOrNull()
  val windows = stored?.takeIf { it.isNotEmpty() }
  if (windows == null) {
    LayoutRecovery.logger.info { "no layout to recover, opening a new window" }
    change { createWindow() }
    return
  }
  coroutineScope {
    windows.forEach { data ->
      launch {
        // The restored active tabs' thunks are children of this job.
        val parentJob = Job(coroutineContext.job)
        change { recoverWindow(parentJob, data, reportContext) }
        parentJob.complete()
      }
    }
  }
}
