// Stand-in for usage statistics: events are only written to the log.
package fleet.common

import fleet.util.logging.KLogger

private val usageLogger = KLogger("fleet.usage")

/** An event of a usage statistics group. */
open class EventId(val group: String, val id: String) {
  fun log(vararg values: Any?) = fleet.common.log(this, *values)
}

fun log(event: EventId, vararg values: Any?) {
  usageLogger.info { "${event.group}.${event.id} ${values.toList()}" }
}
