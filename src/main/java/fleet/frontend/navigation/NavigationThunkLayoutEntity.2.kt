package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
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
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

fun ChangeScope.createNavigationThunkTab(params: NavigationParameters, priority: Boolean = false, completable: CompletableJob): TabEntity {
  val thunk = createNavigationThunk(params, priority, completable)
  val tab = new(TabEntity)
  thunk[LayoutEntity.parentAttr] = tab
  return tab
}

fun ChangeScope.createNavigationThunk(params: NavigationParameters, priority: Boolean, completable: CompletableJob): NavigationThunkLayoutEntity {
  val thunk = new(NavigationThunkLayoutEntity) {
    it[NavigationThunkLayoutEntity.paramsAttr] = params
    it[NavigationThunkLayoutEntity.priorityAttr] = priority
    it[NavigationThunkLayoutEntity.completableAttr] = completable
  }
  // Completing on dispose releases anyone waiting on the job even when the thunk is deleted before
  // navigation ever succeeds.
  onDispose(thunk) {
    completable.complete()
  }
  return thunk
}

internal fun ContributionScope.navigationThunksRealisation() {
  priorityWorker("navigationThunksRealisation") {
    NavigationThunkLayoutEntity.launchOnEachEntity { thunk ->
      durable {
        // Priority thunks skip the startup barrier; others wait for it, and a missing barrier
        // means no wait.
        if (!thunk.priority) {
          val startupBarrier = coroutineContext[StartupBarrier]
          startupBarrier?.wait()
        }
        // Conflated, so a burst of new ViewTypes triggers one attempt rather than one per match.
        query { ViewTypeEntity.all() }
          .matchesFlow()
          .conflate()
          .collect {
            // try to realise the routing once for each new ViewType.
            yield()
            val params = thunk.params
            val completable = thunk.completable
            launch {
              delay(1000)
            }.use { timer ->
              // the completable is completed once the one-second timer finishes or is cancelled
              timer.invokeOnCompletion {
                completable.complete()
              }
              val view = navigate(params, ShowOpts(false, where = lastFocusedWindow()))
              // A null view leaves the thunk in place to retry on the next ViewType change.
              if (view != null) {
                change {
                  // With no parent to take the view, the realised view is deleted; the thunk is
                  // deleted either way.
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
