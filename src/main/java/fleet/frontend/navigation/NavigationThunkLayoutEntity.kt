/*
 * Holds a placeholder layout entity that keeps serialized navigation parameters, a priority flag
 * and an in-memory job, and stands in a tab until a real view can be built. createNavigationThunk
 * stores these values and registers a dispose callback that completes the job, and
 * createNavigationThunkTab puts the thunk under a new tab. navigationThunksRealisation runs work
 * for each thunk: unless the thunk has priority, the work waits for the startup barrier. On each
 * change to the set of view types it retries navigate, and a successful view takes the thunk's
 * place in its parent.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RetractableEntity
import fleet.api.FileAddress
import fleet.frontend.IslandsLayoutKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.onDispose
import fleet.kernel.StartupBarrier
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.priorityWorker
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.rpc.client.durable
import fleet.util.async.use
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import noria.model.ThemeKey
import noria.ui.components.TabsStyle

data class NavigationThunkLayoutEntity(override val eid: Int) : LayoutEntity, RetractableEntity {
  val params: NavigationParameters by ParamsAttr

  val priority: Boolean by PriorityAttr

  val fileAddress: FileAddress?
    get() = params.fileAddress

  val completable: CompletableJob by CompletableAttr

  fun thunkHeader(): ViewHeader {
    // Falls back to "Unknown" when the parameters have no display name; the same text fills both
    // of the first two header arguments.
    val displayName = params.data[NavigationThunkParameters.displayName] ?: "Unknown"

    return ViewHeader(displayName, displayName, icon(), null)
  }

  // The icon is only shown with the old tabs style.
  fun icon(): ThemeKey<String>? {
    val iconKey = params.data[NavigationThunkParameters.iconKey]?.let { ThemeKey<String>(it) }
    return if (IslandsLayoutKeys.TabsStyleKey.current == TabsStyle.Old) iconKey else null
  }

  companion object : EntityType<NavigationThunkLayoutEntity>(NavigationThunkLayoutEntity::class, ::NavigationThunkLayoutEntity) {
    val logger: KLogger = KLoggers.logger(NavigationThunkLayoutEntity::class)

    val ParamsAttr = requiredValue("params", NavigationParameters.serializer())
    val PriorityAttr = requiredValue("priority", Boolean.serializer())
    /**
     * Stored without a serializer, unlike params and priority, so the job is kept only in memory.
     */
    val CompletableAttr = requiredTransient<CompletableJob>("completable")
  }
}

fun ChangeScope.createNavigationThunkTab(params: NavigationParameters, priority: Boolean = false, completable: CompletableJob): TabEntity {
  val thunk = createNavigationThunk(params, priority, completable)
  val tab = new(TabEntity)
  // The link is set on the thunk, which makes the new tab its parent.
  thunk[LayoutEntity.parentAttr] = tab
  return tab
}

fun ChangeScope.createNavigationThunk(params: NavigationParameters, priority: Boolean, completable: CompletableJob): NavigationThunkLayoutEntity {
  val thunk = new(NavigationThunkLayoutEntity) {
    it[NavigationThunkLayoutEntity.ParamsAttr] = params
    it[NavigationThunkLayoutEntity.PriorityAttr] = priority
    it[NavigationThunkLayoutEntity.CompletableAttr] = completable
  }
  // Completing on dispose ends the job even if the thunk is removed before navigation ever
  // succeeds.
  onDispose(thunk) {
    completable.complete()
  }
  return thunk
}

internal fun ContributionScope.navigationThunksRealisation() {
  priorityWorker("navigationThunksRealisation") {
    NavigationThunkLayoutEntity.launchOnEachEntity { thunk ->
      durable {
        // Priority thunks skip the barrier, and the others wait only if the context holds one.
        if (!thunk.priority) {
          val startupBarrier = coroutineContext[StartupBarrier]
          startupBarrier?.wait()
        }
        // With conflate, a slow navigation attempt leaves only the latest view-type match set
        // waiting, not a queue of stale ones.
        query { ViewTypeEntity.all() }
          .matchesFlow()
          .conflate()
          .collect {
            // try to realise the routing once for each new ViewType.
            yield()
            // Re-read on every emission, so each attempt uses the entity's current values.
            val params = thunk.params
            val completable = thunk.completable
            launch {
              delay(1000)
            }.use { timer ->
              // the completable is completed once the one-second timer finishes or is cancelled
              timer.invokeOnCompletion {
                completable.complete()
              }
              // When navigate returns null, the thunk stays in place and the next view-type change
              // retries.
              val view = navigate(params, ShowOpts(false, window = lastFocusedWindow()))
              if (view != null) {
                change {
                  // A thunk with no parent leaves the new view nowhere to go, so the view is
                  // deleted; the thunk is deleted in both cases.
                  thunk.parent?.replaceChild(thunk, view, false) ?: run {
                    view.delete()
                  }
                  thunk.delete()
                }
              }
            }
          }
      }
    }
  }
}
