/*
 * Saves the app's windows to local storage and restores them on the next run.
 * withAirLayoutRecovery reads a stored JSON list of AirWindowEntityData and rebuilds each window
 * inside a database change. If nothing usable was stored, it opens one fresh default window
 * instead, except when running as supervisor. It then runs the caller's body and writes the
 * current windows back, whether the body returns or throws. storeAirWindow and recoverAirWindow
 * map one window in each direction: its position, its context panel and its conversation panel.
 */
package fleet.frontend.layout.recovery

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.frontend.isSupervisor
import fleet.frontend.layout.AirWindowLayoutEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowPosition
import fleet.frontend.layout.createWindow
import fleet.frontend.layout.initAirWindowLayout
import fleet.frontend.layout.layoutOrNull
import fleet.frontend.layout.updateLayoutShowCounter
import fleet.frontend.layout.windowPosition
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.persistentLocation
import fleet.frontend.navigation.toNavigationParameters
import fleet.frontend.reporting.PerformanceReports
import fleet.frontend.reporting.PerformanceReports.StartupReportContext
import fleet.kernel.change
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import fleet.util.singleOrNullOrThrow
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Loading and saving both use this one key, so they read and write the same storage entry.
 */
internal object AirLayoutRecovery {
  internal val logger = KLoggers.logger(AirLayoutRecovery::class)
  internal val localStorageKey: LocalStorageKey = LocalStorageKey("air-layout-recovery", "1")
}

/**
 * Context and conversation panel data are captured only when the layout is an
 * AirWindowLayoutEntity; otherwise both are stored as null.
 */
private fun storeAirWindow(window: WindowEntity): AirWindowEntityData {
  val layout = window.layoutOrNull() as? AirWindowLayoutEntity
  val contextPanelData = layout?.contextPanel?.let { splitPanelEntityData(it) }
  // The conversation panel's children go through singleOrNullOrThrow, and the result is kept only
  // if it is a ViewEntity with a persistent location.
  val conversationPanelData = (layout?.conversationPanel?.children?.singleOrNullOrThrow() as? ViewEntity<*>)
    ?.persistentLocation()?.toNavigationParameters()?.let { AirConversationPanelEntityData(it) }
  // When toPRect returns null, the window is stored at origin 0,0 with its current size; an 800 by
  // 600 window becomes PRect(0, 0, 800, 600).
  val rect = window.windowPosition.toPRect() ?: PRect(0f, 0f, window.windowPosition.size.width, window.windowPosition.size.height)
  // Scale is always written as null.
  return AirWindowEntityData(rect = rect,
                             screenId = window.windowPosition.screenId,
                             scale = null,
                             maximized = window.windowPosition.maximized,
                             fullScreen = window.windowPosition.fullScreen,
                             contextPanel = contextPanelData,
                             conversationPanel = conversationPanelData)
}

/**
 * Uses requireChangeScope, so it must be called inside a database change, as recoverAirWindow
 * does.
 */
private fun restoreAirWindowPosition(data: AirWindowEntityData,
                                     windowPosition: WindowPosition) {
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
 * The window must be created before its position and context panel can be restored. The context
 * panel is rebuilt only when both the stored data and the new layout have one, and parentJob is
 * passed on to recoverSplitPanelEntity.
 */
private fun ChangeScope.recoverAirWindow(parentJob: CompletableJob,
                                         data: AirWindowEntityData,
                                         reportContext: StartupReportContext) {
  val window = createWindow { window ->
    initAirWindowLayout(window, data.conversationPanel?.navigationParams)
  }
  restoreAirWindowPosition(data, window.windowPosition)
  val contextPanel = (window.layoutOrNull() as? AirWindowLayoutEntity)?.contextPanel
  val contextPanelData = data.contextPanel
  if (contextPanelData != null && contextPanel != null) {
    recoverSplitPanelEntity(contextPanel, contextPanelData, parentJob, reportContext, window)
  }
}

/**
 * Recovers the layout from local storage, runs [body] and stores the current layout back when it finishes
 */
suspend fun withAirLayoutRecovery(body: suspend CoroutineScope.() -> Unit) {
  // Throws if the coroutine context holds no LocalStorage.
  val localStorage = coroutineContext[LocalStorage]!!
  val reportContext = PerformanceReports.captureContext()
  spannedScope("withAirLayoutRecovery") {
    spannedScope("airLayoutRecovery") recovery@{
      // A missing key leaves storedState null, and a parse failure is logged; either way the
      // default-window path runs.
      val storedState = localStorage.getString(AirLayoutRecovery.localStorageKey)?.let {
        catching {
          Json.decodeFromString(ListSerializer(AirWindowEntityData.serializer()), it)
        }
      }
      storedState?.exceptionOrNull()?.let {
        AirLayoutRecovery.logger.error(it, "failed to parse layout state")
      }
      // An empty stored list is treated the same as no stored state.
      val windows = storedState?.getOrNull()?.takeIf { it.isNotEmpty() }
      if (windows != null) {
        val recoverResult = spannedScope("recover windows") {
          catching {
            // Each stored window is recovered in its own coroutine, inside its own change.
            windows.forEach {
              launch {
                // A child of this coroutine's job; complete() lets it finish once any children
                // attached to it have finished.
                val parentJob = Job(coroutineContext.job)
                change {
                  span("recover window") {
                    recoverAirWindow(parentJob, it, reportContext)
                  }
                }
                parentJob.complete()
              }
            }
          }
        }
        recoverResult.exceptionOrNull()?.let { AirLayoutRecovery.logger.error(it, "failed to recover layout, creating a new one") }

        // On success no default window is created; on failure a new one is made below.
        if (recoverResult.isSuccess) {
          return@recovery
        }
      }
      // Supervisor processes get no default window.
      if (isSupervisor()) {
        return@recovery
      }
      // nothing was recovered: open a fresh window with the default layout
      val parentJob = Job(coroutineContext.job)
      change {
        val window = span("create window") {
          createWindow { initAirWindowLayout(it) }
        }

        span("create initial layout") {
          // The show counter is updated only for this fresh layout, not for recovered ones.
          window.layoutOrNull()?.let { updateLayoutShowCounter(it) }
        }
      }
      parentJob.complete()
    }
    // The layout is saved on both exits; when body throws, the current layout is saved before the
    // exception is rethrown.
    try {
      coroutineScope(body)
    }
    catch (e: Throwable) {
      span("saving layout") {
        storeCurrentAirLayout(localStorage)
      }
      throw e
    }
    span("saving layout") {
      storeCurrentAirLayout(localStorage)
    }
  }
}

/**
 * Snapshots every WindowEntity; serialization or storage errors are logged, not thrown.
 */
fun storeCurrentAirLayout(localStorage: LocalStorage) {
  val layoutInfos = WindowEntity.all().map { window -> storeAirWindow(window) }
  // An empty snapshot is not written, so the previously stored layout is kept.
  if (layoutInfos.isNotEmpty()) {
    try {
      val layoutState = Json.encodeToString(ListSerializer(AirWindowEntityData.serializer()), layoutInfos)
      localStorage.putString(AirLayoutRecovery.localStorageKey, layoutState)
    }
    catch (x: Throwable) {
      AirLayoutRecovery.logger.error(x, "failed to save layout")
    }
  }
  else {
    AirLayoutRecovery.logger.info("skipped storing empty layout")
  }
}
