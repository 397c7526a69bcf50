// Stand-in for tracing: spans only log their name at DEBUG level and run their body.
package fleet.tracing

import fleet.util.logging.KLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

@PublishedApi
internal val tracingLogger = KLogger("fleet.tracing")

/** Attributes given to a span. */
class SpanAttributes {
  val values = LinkedHashMap<String, String>()
  fun set(name: String, value: String) {
    values[name] = value
  }
}

inline fun <T> span(name: String, body: () -> T): T {
  tracingLogger.debug { "span $name" }
  return body()
}

suspend fun <T> spannedScope(name: String, attributes: SpanAttributes.() -> Unit = {}, body: suspend CoroutineScope.() -> T): T {
  tracingLogger.debug { "span $name ${SpanAttributes().apply(attributes).values}" }
  return coroutineScope(body)
}
