package fleet.frontend.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.exists
import fleet.api.WorkspaceId
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.SupervisedShipParams
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first

/** Where an open request came from: the id of the window that asked, if any. */
data class OpenWorkspaceParams(val requestedFromWindow: Long?)

/** How a remote workspace is reached: through a supervisor on a host. */
data class WorkspaceRemoteStatus(val supervisorName: String, val hostName: String?, val supervisedShipParams: SupervisedShipParams)

/** One entry of the recent workspaces list, kept in sync with the dock by the recent workspace worker. */
data class RecentWorkspace(override val eid: EID) : Entity {
  val name: String? by nameAttr
  val originalName: String? by originalNameAttr
  val locations: List<String> by locationsAttr
  val scratchNames: List<String> by scratchNamesAttr
  val workspaceId: WorkspaceId by workspaceIdAttr
  val loadedDate: Long? by loadedDateAttr
  val open: suspend (OpenWorkspaceParams) -> Unit by openAttr
  val onDelete: () -> Unit by onDeleteAttr
  val running: Boolean by runningAttr
  val remoteStatus: WorkspaceRemoteStatus? by remoteStatusAttr
  val hiddenFromSystemDock: Boolean by hiddenFromSystemDockAttr
  val shipId: ShipId by shipIdAttr

  companion object : EntityType<RecentWorkspace>(RecentWorkspace::class, ::RecentWorkspace) {
    val nameAttr = optionalTransient<String>("name")
    val originalNameAttr = optionalTransient<String>("originalName")
    val locationsAttr = requiredTransient<List<String>>("locations")
    val scratchNamesAttr = requiredTransient<List<String>>("scratchNames")
    val workspaceIdAttr = requiredTransient<WorkspaceId>("workspaceId", Indexing.INDEXED)
    val loadedDateAttr = optionalTransient<Long>("loadedDate")

    // Functions can't be stored, so these two live only in memory.
    val openAttr = requiredTransient<suspend (OpenWorkspaceParams) -> Unit>("open")
    val onDeleteAttr = requiredTransient<() -> Unit>("onDelete")
    val runningAttr = requiredTransient<Boolean>("running")
    val remoteStatusAttr = optionalTransient<WorkspaceRemoteStatus>("remoteStatus")
    val hiddenFromSystemDockAttr = requiredTransient<Boolean>("hiddenFromSystemDock")
    val shipIdAttr = requiredTransient<ShipId>("shipId")
  }
}

/** The list as the console shows it: most recently loaded first, numbered from 1. */
fun recentWorkspaces(): List<RecentWorkspace> =
  RecentWorkspace.all().sortedWith(compareByDescending<RecentWorkspace> { it.loadedDate ?: 0L }.thenBy { it.workspaceId.uid })

fun recentWorkspacesText(): String =
  recentWorkspaces().withIndex().joinToString("\n") { (i, w) ->
    val title = w.name ?: w.originalName ?: w.workspaceId.uid
    val remote = w.remoteStatus?.let { " on ${it.hostName ?: "?"} via ${it.supervisorName}" } ?: ""
    val state = if (w.running) " (running)" else ""
    "${i + 1}. $title$remote$state" + w.locations.joinToString(", ", prefix = " ").takeIf { w.locations.isNotEmpty() }.orEmpty()
  }.ifEmpty { "no recent workspaces" }

/** Opens the [number]th entry of the list, as asked from the window [fromWindow]. */
suspend fun openRecentWorkspace(number: Int, fromWindow: Long?) {
  val w = recentWorkspaces()[number - 1]
  w.open(OpenWorkspaceParams(fromWindow))
  // The worker marks the entry running in its next change; wait for it so the list shown next is current.
  val ships = currentCoroutineContext()[ShipScope]!!.ships
  query { !w.exists() || w.running == ships.value.containsKey(w.shipId) }.asValuesFlow().first { it }
}

/** Drops the [number]th entry of the list from the dock's recent ships. */
suspend fun deleteRecentWorkspace(number: Int) {
  val w = recentWorkspaces()[number - 1]
  w.onDelete()
  // The worker deletes the entity in its next change.
  query { w.exists() }.asValuesFlow().first { !it }
}
