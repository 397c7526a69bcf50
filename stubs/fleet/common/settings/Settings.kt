// Stand-in for the settings service: keys with their defaults, and the local settings kept in
// <data folder>/settings.json.
package fleet.common.settings

import fleet.api.Os
import fleet.kernel.change
import fleet.util.EnumSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.nio.file.Files
import java.nio.file.Path

enum class SettingsLocation { LOCAL }

class SettingsKey<T>(
  val key: String,
  defaultValue: Lazy<T>,
  val serializer: KSerializer<T>,
  val isInternal: Boolean,
  val availableLocations: EnumSet<SettingsLocation>,
  val availableOs: EnumSet<Os>? = null,
  val schemaKind: Any? = null,
) {
  constructor(
    key: String,
    defaultValue: T,
    serializer: KSerializer<T>,
    isInternal: Boolean,
    availableLocations: EnumSet<SettingsLocation>,
    availableOs: EnumSet<Os>? = null,
    schemaKind: Any? = null,
  ) : this(key, lazyOf(defaultValue), serializer, isInternal, availableLocations, availableOs, schemaKind)

  private val lazyDefault = defaultValue

  /** A lazy default is computed on its first read. */
  val defaultValue: T get() = lazyDefault.value
}

/** The data folder: local storage, settings, editable themes. The start sets it from its flag. */
object FleetPreferences {
  @Volatile
  var root: Path = Path.of(System.getProperty("user.home"), ".fleet-frontend")
}

fun fleetPreferencesPathRoot(): Path = FleetPreferences.root

/** The local settings file, read once per data folder and written on every change. */
object LocalSettings {
  private val serializer = MapSerializer(String.serializer(), JsonElement.serializer())
  private var loaded: Pair<Path, Map<String, JsonElement>>? = null

  private fun file(): Path = fleetPreferencesPathRoot().resolve("settings.json")

  @Synchronized
  fun values(): Map<String, JsonElement> {
    val file = file()
    loaded?.let { (path, values) -> if (path == file) return values }
    val values = if (Files.exists(file)) Json.decodeFromString(serializer, Files.readString(file)) else emptyMap()
    loaded = file to values
    return values
  }

  /** Stores [value] under [name]; every query reads the settings again afterwards. */
  suspend fun set(name: String, value: JsonElement) {
    synchronized(this) {
      val values = values() + (name to value)
      val file = file()
      Files.createDirectories(file.parent)
      Files.writeString(file, Json { prettyPrint = true }.encodeToString(serializer, values))
      loaded = file to values
    }
    // An empty change is enough: queries are evaluated again after every change.
    change { }
  }
}

/** The value stored locally for this key, or null when there is none or it doesn't decode. */
fun <T> SettingsKey<T>.localValue(): T? =
  LocalSettings.values()[key]?.let { runCatching { Json.decodeFromJsonElement(serializer, it) }.getOrNull() }

suspend fun <T> changeLocal(key: SettingsKey<T>, value: T) =
  LocalSettings.set(key.key, Json.encodeToJsonElement(key.serializer, value))
