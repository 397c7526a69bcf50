/*
 * Registers the layout tool event log group under the main FUS API kind.
 */
package fleet.frontend.layout

import fleet.common.fus.eventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope

internal fun ContributionScope.fusLayout() {
    eventLogGroup(FusLayoutToolEvents::EventGroup, FusApiKind.Main)
}
