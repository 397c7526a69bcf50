// Stand-in for fleet.util.async: Result-returning try, jobs used as resources, and resources
// that hand a value to a consumer.
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/** Like runCatching, but a cancellation is never caught. */
inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/** Runs [body] with the job and cancels the job afterwards. */
inline fun <T> Job.use(body: (Job) -> T): T =
  try {
    body(this)
  }
  finally {
    cancel()
  }

/** A value made by [producer], which hands it to the consumer it is given. */
class Resource<T>(val producer: suspend CoroutineScope.(suspend (T) -> Unit) -> Unit)

fun <T> resource(producer: suspend CoroutineScope.(suspend (T) -> Unit) -> Unit): Resource<T> = Resource(producer)

/** Runs the resource in [scope]; the deferred completes with its value or its failure. */
fun <T> Resource<T>.useOn(scope: CoroutineScope): Deferred<T> {
  val result = CompletableDeferred<T>()
  scope.launch {
    try {
      producer { result.complete(it) }
      result.completeExceptionally(IllegalStateException("resource gave no value"))
    }
    catch (e: Throwable) {
      result.completeExceptionally(e)
      if (e is CancellationException) throw e
    }
  }
  return result
}
