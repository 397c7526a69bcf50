// Stand-in for the reactive kernel: transactions over the one database, the transactor in the
// coroutine context, and the helpers that tie coroutines to entities.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

private object KernelChangeScope : ChangeScope

/** Applies [body] to the database as one transaction and returns its result. */
suspend fun <T> change(body: ChangeScope.() -> T): T = Db.transaction(KernelChangeScope, body)

/** Runs changes for callers that can't suspend, in the kernel's own scope. */
class Transactor(val scope: CoroutineScope) : AbstractCoroutineContextElement(Transactor) {
  companion object Key : CoroutineContext.Key<Transactor>

  fun changeAsync(body: ChangeScope.() -> Unit): Job = scope.launch { change(body) }
}

val CoroutineContext.transactor: Transactor
  get() = this[Transactor] ?: error("no transactor in the coroutine context")

/** Starts the kernel: [body] runs with a transactor whose async changes live as long as it does. */
suspend fun <T> withKernel(body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val kernelScope = CoroutineScope(coroutineContext + Job(coroutineContext[Job]))
  val transactor = Transactor(kernelScope)
  try {
    kotlinx.coroutines.withContext(transactor) { body() }
  }
  finally {
    kernelScope.cancel()
  }
}

/** Gate that non-priority work waits on until the start is over. */
class StartupBarrier : AbstractCoroutineContextElement(StartupBarrier) {
  companion object Key : CoroutineContext.Key<StartupBarrier>

  private val done = Job()
  fun complete() { done.complete() }
  suspend fun wait() { done.join() }
}

/** Runs [body]; it is cancelled as soon as one of [entities] is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watcher = launch {
    query { entities.all { it.exists() } }.asValuesFlow().first { !it }
    this@coroutineScope.cancel("entity deleted")
  }
  try {
    body()
  }
  finally {
    watcher.cancel()
  }
}

/** A process tied to [entities]: it runs in [scope] and stops when one of them is deleted. */
fun <T> saga(scope: CoroutineScope, vararg entities: Entity, body: suspend CoroutineScope.() -> T): Deferred<T> =
  scope.async { withEntities(*entities) { body() } }

/** Launches [body] for each entity of this kind, now and later; each stops when its entity goes. */
suspend fun <E : Entity> Mixin<E>.launchOnEachEntity(body: suspend CoroutineScope.(E) -> Unit) {
  coroutineScope {
    val launched = HashSet<E>()
    query { all().toSet() }.asValuesFlow().collect { current ->
      for (e in current) {
        if (launched.add(e)) {
          launch { withEntities(e) { body(e) } }
        }
      }
      launched.retainAll(current)
    }
  }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T = query(f).asValuesFlow().first { it != null }!!
