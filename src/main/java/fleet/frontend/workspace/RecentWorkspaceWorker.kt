/*
 * Keeps the database's RecentWorkspace entities in step with the recent-ships list and the set of
 * running ships. A worker collects both flows together, and on each emission it runs one change.
 * That change updates or creates one entity per recent ship that has a workspace id, attaching
 * open and delete callbacks that capture that ship's current state, and then deletes entities
 * whose workspace is neither running nor persistent. The open callback either focuses an already
 * running frontend or recovers the ship, possibly reusing the window the request came from. If
 * recovery fails, it clears that window's reuse flag.
 */
package fleet.frontend.workspace

import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute

import fleet.api.WorkspaceId
import fleet.common.predefinedName
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams.ShipStartReason
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.awaitFrontend
import fleet.dock.connectors.defaultShipDescriptor
import fleet.dock.connectors.directories
import fleet.dock.connectors.empty
import fleet.dock.connectors.focus
import fleet.dock.connectors.hiddenFromSystemDock
import fleet.dock.connectors.hostName
import fleet.dock.connectors.isPersistent
import fleet.dock.connectors.lastLoadedTime
import fleet.dock.connectors.name
import fleet.dock.connectors.openFiles
import fleet.dock.connectors.recoverShip
import fleet.dock.connectors.scratchNames
import fleet.dock.connectors.supervisedShipParams
import fleet.dock.connectors.supervisorName
import fleet.dock.connectors.supervisorShipId
import fleet.dock.connectors.withStartReason
import fleet.dock.connectors.withWindowIdToReuse
import fleet.dock.connectors.workspaceId
import fleet.frontend.closeFrontend
import fleet.frontend.isSupervisor
import fleet.frontend.isWorkspaceWithoutRoots
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.deleteWindow
import fleet.frontend.layout.tryMarkWindowReused
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.util.async.catching

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.combine

import kotlin.coroutines.coroutineContext

/**
 * Registers a worker whose body is the collection in loadWorkspaces, passing the contributor's
 * plugin scope that open callbacks later use to run the window-deleting saga.
 */
internal fun ContributionScope.recentWorkspaceWorker() = worker {
    loadWorkspaces(contributorScope)
}

private suspend fun loadWorkspaces(pluginScope: PluginScope) {
    // Both services must already be in the coroutine context; the !! throws NullPointerException
    // if the worker runs without them.
    val shipScope = coroutineContext[ShipScope]!!
    val recentShips = coroutineContext[RecentShips]!!
    // combine pairs the latest value of each flow and re-emits whenever either changes, once both
    // have emitted; each pair rebuilds the whole entity set inside a single change.
    recentShips.state.combine(shipScope.ships) { recents, running -> recents to running }
        .collect { (recentWorkspaces, runningWorkspaces) ->
            change {
                // Decides which workspaces survive this pass: the ship must be running or
                // persistent, and the supervisor ship is always excluded; e.g. a stopped
                // non-persistent ship or a running supervisor is dropped.
                val runningOrPersistent =
                    recentWorkspaces.filter { (shipId, shipInfo) ->
                        if (!runningWorkspaces.containsKey(shipId) && !shipInfo.shipState.isPersistent) {
                            return@filter false
                        }
                        if (shipId == supervisorShipId) {
                            return@filter false
                        }
                        true
                    }
                // Walks every recent ship, not just the surviving ones, so an entity may be
                // created here and removed by the cleanup loop in the same change; ships without a
                // workspace id get no entity at all.
                recentWorkspaces.forEach { (shipId, shipInfo) ->
                    shipInfo.shipState.workspaceId?.let { workspaceIdStr ->
                        val workspaceId = WorkspaceId.fromString(workspaceIdStr)
                        val locations = shipInfo.shipState.run {
                            // Directories win; open files are used only when there are no
                            // directories, and sorting keeps the order stable, e.g. no directories
                            // and open files {b, a} give [a, b].
                            directories.takeIf { it.isNotEmpty() } ?: openFiles
                        }.toList().sorted()

                        val scratches = shipInfo.shipState.scratchNames.toList()
                        val originalName = shipInfo.shipState.predefinedName()
                        val name = shipInfo.shipState.name
                        // Looking up by workspace id lets a later emission update the same entity
                        // in place instead of adding a second one.
                        val existing =
                            entityOnNonUniqueAttribute(RecentWorkspace.workspaceIdAttr, workspaceId)
                        // Because this check follows the lookup, an existing entity for such a
                        // ship is not refreshed here and stays only if the ship counts as alive
                        // below.
                        if (shipInfo.shipType == SupervisorShipParams.type && shipInfo.shipState.supervisedShipParams == null) {
                            // skip supervisor ships that carry no supervised ship params
                            return@forEach
                        }
                        // Null for ships that have no supervisor name.
                        val hostUrl = workspaceRemoteStatus(shipInfo)
                        // A snapshot for this emission; the open callback keeps using it until the
                        // next emission replaces the callback.
                        val running = runningWorkspaces.containsKey(shipId)
                        if (existing != null) {
                            existing.set(RecentWorkspace.nameAttr, name)
                            existing.set(RecentWorkspace.originalNameAttr, originalName)
                            existing.set(RecentWorkspace.locationsAttr, locations)
                            existing.set(RecentWorkspace.scratchNamesAttr, scratches)
                            // The closure is replaced on every pass so it captures the current
                            // running flag, ship info and remote status; it receives the caller's
                            // OpenWorkspaceParams.
                            existing.set(RecentWorkspace.openAttr, {
                                openWorkspace(
                                    running = running,
                                    shipScope = shipScope,
                                    workspaceId = workspaceId,
                                    shipId = shipId,
                                    shipInfo = shipInfo,
                                    hostUrl = hostUrl,
                                    pluginScope = pluginScope,
                                    params = it
                                )
                            })
                            existing.set(
                                RecentWorkspace.loadedDateAttr,
                                shipInfo.shipState.lastLoadedTime
                            )
                            // Deletes by ship id, so the callback stays valid even if the entity's
                            // other attributes change.
                            existing.set(RecentWorkspace.onDeleteAttr, {
                                deleteWorkspace(recentShips, shipId)
                            })
                            // Running state and remote status are rewritten each pass, so the
                            // entity mirrors the latest pair of flow values.
                            existing.set(RecentWorkspace.runningAttr, running)
                            existing.set(RecentWorkspace.remoteStatusAttr, hostUrl)
                            existing.set(
                                RecentWorkspace.hiddenFromSystemDockAttr,
                                shipInfo.shipState.hiddenFromSystemDock
                            )
                            existing.set(RecentWorkspace.shipIdAttr, shipId)
                        } else {
                            // Same attributes as the update branch, plus the workspace id that
                            // later passes use to find this entity.
                            RecentWorkspace.new {
                                it[RecentWorkspace.nameAttr] = name
                                it[RecentWorkspace.originalNameAttr] = originalName
                                it[RecentWorkspace.locationsAttr] = locations
                                it[RecentWorkspace.scratchNamesAttr] = scratches
                                it[RecentWorkspace.workspaceIdAttr] = workspaceId
                                it[RecentWorkspace.loadedDateAttr] = shipInfo.shipState.lastLoadedTime
                                it[RecentWorkspace.openAttr] = {
                                    openWorkspace(
                                        running = running,
                                        shipScope = shipScope,
                                        workspaceId = workspaceId,
                                        shipId = shipId,
                                        shipInfo = shipInfo,
                                        hostUrl = hostUrl,
                                        pluginScope = pluginScope,
                                        params = it
                                    )
                                }

                                it[RecentWorkspace.onDeleteAttr] = {
                                    deleteWorkspace(recentShips, shipId)
                                }
                                it[RecentWorkspace.runningAttr] = running
                                it[RecentWorkspace.remoteStatusAttr] = hostUrl
                                it[RecentWorkspace.hiddenFromSystemDockAttr] =
                                    shipInfo.shipState.hiddenFromSystemDock
                                it[RecentWorkspace.shipIdAttr] = shipId
                            }
                        }
                    }
                }
                // Workspace ids whose entities are kept; ships without a workspace id contribute
                // nothing.
                val alive = runningOrPersistent.values.mapNotNull {
                    it.shipState.workspaceId?.let { ws ->
                        WorkspaceId.fromString(ws)
                    }
                }.toSet()

                // Removes every entity outside the surviving set, including ones created moments
                // ago for stopped non-persistent ships.
                for (w in RecentWorkspace.all()) {
                    if (!alive.contains(w.workspaceId)) {
                        w.delete()
                    }
                }
            }
        }
}

private suspend fun openWorkspace(
    running: Boolean,
    shipScope: ShipScope,
    workspaceId: WorkspaceId,
    shipId: ShipId,
    shipInfo: RecentShipInfo,
    hostUrl: WorkspaceRemoteStatus?,
    pluginScope: PluginScope,
    params: OpenWorkspaceParams
) {
    // A running ship is not recovered again; its frontend is focused if awaitFrontend yields one,
    // and the function returns either way.
    if (running) {
        shipScope.awaitFrontend(workspaceId.uid)?.focus()
        return
    }
    // Window reuse is considered only when this frontend has no roots or is the supervisor, and a
    // requesting window was given. A supervisor opening a supervised remote ship passes the window
    // through unmarked; otherwise tryMarkWindowReused decides the result.
    val windowToReopen =
        (if (isWorkspaceWithoutRoots() || isSupervisor()) params.requestedFromWindow else null)?.let {
            if (hostUrl?.supervisedShipParams != null && isSupervisor()) {
                it
            } else {
                tryMarkWindowReused(it)
            }
        }
    // Recovery is tagged as a user action and carries the window to reuse, which may be null.
    val recoverParams = empty(TransientShipParameters)
        .withStartReason(ShipStartReason.UserAction)
        .withWindowIdToReuse(windowToReopen)
    // The result is awaited twice below: the outer deferred completes first, then the inner one.
    val recoverFrontendDeferred = shipScope.recoverShip(
        shipId = shipId,
        shipInfo = shipInfo,
        parameters = recoverParams,
        defaultShipDescriptor = currentCoroutineContext().defaultShipDescriptor
    )
    // Waits for the new frontend only when a window asked for the open. On failure it marks that
    // window as no longer expecting reuse and rethrows, so the closing steps below are skipped.
    if (params.requestedFromWindow != null) {
        catching {
            recoverFrontendDeferred.await().await()
        }.onFailure {
            change {
                /**
                 * In this case the window is not going to reuse.
                 */
                windowToReopen?.let {
                    entityOnNonUniqueAttribute(WindowEntity.idAttr, it)
                }?.let {
                    set(it, WindowEntity.expectingToBeReusedAttr, false)
                }
            }
            throw it
        }
    }
    // After success, a rootless frontend closes itself because the workspace now opens elsewhere.
    if (isWorkspaceWithoutRoots()) {
        closeFrontend()
    } else if (isSupervisor()) {
        // The supervisor deletes the requesting window only while that window is still flagged as
        // expecting to be reused.
        windowToReopen?.let { entityOnNonUniqueAttribute(WindowEntity.idAttr, it) }?.takeIf { it.expectingToBeReused }?.let {
            // Awaiting the saga means the window is deleted before the focus step runs.
            saga(pluginScope, it) {
                it.deleteWindow()
            }.await()
        }
    }
    // getCompleted throws while the deferred is still pending, and catching turns that into null,
    // so focus is attempted only when recovery has already finished.
    catching {
        recoverFrontendDeferred.getCompleted()
    }.getOrNull()?.shipIfCompleted()?.perform("focus")
}

private fun deleteWorkspace(recentShips: RecentShips, shipId: ShipId) {
    // Maps the ship's entry to null in the recent-ships store; the entity goes away on a later
    // pass if that ship no longer counts as alive.
    recentShips.update(shipId) { null }
}

/**
 * Returns null when the ship has no supervisor name. When a supervisor name is present, supervised
 * ship params must be too, or requireNotNull throws IllegalArgumentException inside the caller's
 * change.
 */
private fun workspaceRemoteStatus(info: RecentShipInfo): WorkspaceRemoteStatus? {
    return info.shipState.supervisorName?.let {
        WorkspaceRemoteStatus(
            supervisorName = it,
            hostName = info.shipState.hostName,
            supervisedShipParams = requireNotNull(info.shipState.supervisedShipParams)
        )
    }
}
