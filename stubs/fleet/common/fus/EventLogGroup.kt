// Stand-in for fleet.common.fus: usage statistics event groups; registering one is only logged.
package fleet.common.fus

import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope
import fleet.util.logging.KLogger

class EventLogGroup(val id: String, val version: Int)

private val fusLogger = KLogger("fleet.usage")

fun ContributionScope.eventLogGroup(group: () -> EventLogGroup, kind: FusApiKind) {
  val g = group()
  fusLogger.info { "event group ${g.id} v${g.version} registered ($kind)" }
}
