// Stand-in for the dock connectors' ship API: what a ship's state holds, start parameters, and
// recovering a stopped ship, which checks its directories and marks it running.
package fleet.dock.connectors

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RunningShip
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipStateDomain
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams.ShipStartReason
import fleet.util.async.catching
import fleet.util.openmap.SerializableKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext

/** What a supervisor needs to start the supervised ship on its host. */
typealias SupervisedShipParams = Map<String, String>

private fun <V> key(name: String, serializer: KSerializer<V>) = SerializableKey<V, ShipStateDomain>(name, serializer)

private val strings = ListSerializer(String.serializer())
private val directoriesKey = key("directories", strings)
private val openFilesKey = key("openFiles", strings)
private val scratchNamesKey = key("scratchNames", strings)
private val nameKey = key("name", String.serializer())
private val lastLoadedTimeKey = key("lastLoadedTime", Long.serializer())
private val isPersistentKey = key("isPersistent", Boolean.serializer())
private val workspaceIdKey = key("workspaceId", String.serializer())
private val supervisorNameKey = key("supervisorName", String.serializer())
private val hostNameKey = key("hostName", String.serializer())
private val supervisedShipParamsKey = key("supervisedShipParams", MapSerializer(String.serializer(), String.serializer()))
private val hiddenFromSystemDockKey = key("hiddenFromSystemDock", Boolean.serializer())

val ShipState.directories: List<String> get() = this[directoriesKey] ?: emptyList()
val ShipState.openFiles: List<String> get() = this[openFilesKey] ?: emptyList()
val ShipState.scratchNames: List<String> get() = this[scratchNamesKey] ?: emptyList()
val ShipState.name: String? get() = this[nameKey]
val ShipState.lastLoadedTime: Long? get() = this[lastLoadedTimeKey]
val ShipState.isPersistent: Boolean get() = this[isPersistentKey] ?: false
val ShipState.workspaceId: String? get() = this[workspaceIdKey]
val ShipState.supervisorName: String? get() = this[supervisorNameKey]
val ShipState.hostName: String? get() = this[hostNameKey]
val ShipState.supervisedShipParams: SupervisedShipParams? get() = this[supervisedShipParamsKey]
val ShipState.hiddenFromSystemDock: Boolean get() = this[hiddenFromSystemDockKey] ?: false

object SupervisorShipParams {
  const val type: String = "supervisor"
}

/** The ship of the supervisor itself, which is never a workspace of its own. */
val supervisorShipId: ShipId = ShipId("supervisor")

object LocalWorkspaceParams {
  const val type: String = "local"

  enum class ShipStartReason { UserAction }
}

fun empty(@Suppress("UNUSED_PARAMETER") type: TransientShipParameters.Companion): TransientShipParameters = TransientShipParameters()

fun TransientShipParameters.withStartReason(reason: ShipStartReason): TransientShipParameters = copy(startReason = reason)

fun TransientShipParameters.withWindowIdToReuse(windowId: Long?): TransientShipParameters = copy(windowIdToReuse = windowId)

/** How to start a ship whose recorded type is unknown. */
data class ShipDescriptor(val shipType: String)

val CoroutineContext.defaultShipDescriptor: ShipDescriptor
  get() = ShipDescriptor(LocalWorkspaceParams.type)

/** A started ship, handed out once its frontend is up. */
class ShipStart(private val ship: Deferred<RunningShip>) {
  suspend fun await(): RunningShip = ship.await()

  @OptIn(ExperimentalCoroutinesApi::class)
  fun shipIfCompleted(): RunningShip? = if (ship.isCompleted) catching { ship.getCompleted() }.getOrNull() else null
}

/**
 * Starts a stopped ship again: the outer deferred fails when the ship can't be recovered (a local
 * ship whose directories are gone), the inner one gives the running ship.
 */
fun ShipScope.recoverShip(
  shipId: ShipId,
  shipInfo: RecentShipInfo,
  parameters: TransientShipParameters,
  defaultShipDescriptor: ShipDescriptor,
): Deferred<ShipStart> {
  val result = CompletableDeferred<ShipStart>()
  catching {
    if (shipInfo.shipState.supervisorName == null) {
      shipInfo.shipState.directories.firstOrNull { !Files.isDirectory(Path.of(it)) }?.let {
        error("can't recover ship $shipId: directory $it does not exist")
      }
    }
    val info = if (shipInfo.shipType.isEmpty()) shipInfo.copy(shipType = defaultShipDescriptor.shipType) else shipInfo
    ShipStart(CompletableDeferred(start(shipId, info, parameters)))
  }.fold({ result.complete(it) }, { result.completeExceptionally(it) })
  return result
}

/** The frontend of the running ship of workspace [uid], or null when none runs. */
fun ShipScope.awaitFrontend(uid: String): RunningShip? =
  ships.value.values.firstOrNull { it.info.shipState.workspaceId == uid }

fun RunningShip.focus() = perform("focus")
