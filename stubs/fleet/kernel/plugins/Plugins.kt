// Stand-in for the kernel's plugin system: a plugin scope is a coroutine scope that changes the
// database and takes contributions (entities, workers, actions) that live as long as it does.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

@Target(AnnotationTarget.FUNCTION)
annotation class ContributionPoint

class PluginScope(val name: String, parent: CoroutineScope) : CoroutineScope {
  override val coroutineContext: CoroutineContext = parent.coroutineContext + Job(parent.coroutineContext[Job])

  fun changeAsync(body: ChangeScope.() -> Unit): Job = launch { change(body) }

  /** Workers wait for their contribution's change to land before they start. */
  internal val pendingWorkers = ArrayList<Pair<String, suspend CoroutineScope.() -> Unit>>()
}

/** What a plugin contributes, in one change; workers are launched once that change has landed. */
class ContributionScope(val contributorScope: PluginScope) : ChangeScope

fun ContributionScope.worker(name: String = "worker", body: suspend CoroutineScope.() -> Unit) {
  contributorScope.pendingWorkers.add(name to body)
}

/** Priority workers skip nothing here beyond starting first: they are queued ahead of the others. */
fun ContributionScope.priorityWorker(name: String, body: suspend CoroutineScope.() -> Unit) {
  contributorScope.pendingWorkers.add(0, name to body)
}

suspend fun PluginScope.contribute(body: ContributionScope.() -> Unit) {
  val scope = ContributionScope(this)
  change { scope.body() }
  val workers = pendingWorkers.toList()
  pendingWorkers.clear()
  for ((name, worker) in workers) {
    launch(kotlinx.coroutines.CoroutineName(name)) { worker() }
  }
}
