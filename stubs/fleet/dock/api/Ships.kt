// Stand-in for the dock's ship registry: the recent ships list, kept in a JSON file in the data
// folder, and the ships running now, each a coroutine context element.
package fleet.dock.api

import fleet.dock.connectors.LocalWorkspaceParams.ShipStartReason
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

@Serializable
@JvmInline
value class ShipId(val id: String) {
  override fun toString(): String = id
}

/** Domain of a ship's state: an open map of what the dock knows about the ship. */
interface ShipStateDomain

typealias ShipState = SerializableOpenMap<ShipStateDomain>

@Serializable
data class RecentShipInfo(val shipType: String = "", val shipState: ShipState = ShipState())

/** The recent ships, read from [file] and written back on every update. */
class RecentShips(private val file: Path) : AbstractCoroutineContextElement(RecentShips) {
  companion object Key : CoroutineContext.Key<RecentShips> {
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    private val serializer = MapSerializer(ShipId.serializer(), RecentShipInfo.serializer())
  }

  private val mutableState = MutableStateFlow<Map<ShipId, RecentShipInfo>>(
    if (Files.exists(file)) json.decodeFromString(serializer, Files.readString(file)) else emptyMap()
  )

  val state: StateFlow<Map<ShipId, RecentShipInfo>> get() = mutableState

  /** Replaces the ship's entry by what [f] returns for it; null drops the entry. */
  @Synchronized
  fun update(shipId: ShipId, f: (RecentShipInfo?) -> RecentShipInfo?) {
    mutableState.update { old ->
      when (val new = f(old[shipId])) {
        null -> old - shipId
        else -> old + (shipId to new)
      }
    }
    file.parent?.let { Files.createDirectories(it) }
    Files.writeString(file, json.encodeToString(serializer, mutableState.value))
  }
}

/** Parameters of one ship start that are not stored with the ship. */
data class TransientShipParameters(val startReason: ShipStartReason? = null, val windowIdToReuse: Long? = null) {
  companion object
}

/** A ship that runs now; its frontend takes actions by name. */
class RunningShip(val shipId: ShipId, val info: RecentShipInfo, val parameters: TransientShipParameters, private val scope: ShipScope) {
  fun perform(action: String) {
    when (action) {
      "focus" -> scope.focused.value = shipId
      else -> error("ship $shipId has no action $action")
    }
  }
}

/** The ships running now, and the one whose frontend was focused last. */
class ShipScope : AbstractCoroutineContextElement(ShipScope) {
  companion object Key : CoroutineContext.Key<ShipScope>

  private val running = MutableStateFlow<Map<ShipId, RunningShip>>(emptyMap())

  val ships: StateFlow<Map<ShipId, RunningShip>> get() = running

  val focused: MutableStateFlow<ShipId?> = MutableStateFlow(null)

  fun start(shipId: ShipId, info: RecentShipInfo, parameters: TransientShipParameters): RunningShip =
    RunningShip(shipId, info, parameters, this).also { ship -> running.update { it + (shipId to ship) } }

  fun stop(shipId: ShipId) = running.update { it - shipId }
}
