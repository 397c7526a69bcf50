// Stand-in for the dock's local storage: a key-value store kept in a JSON file in the data folder.
// The global storage is a second file beside it, shared by every workspace.
package fleet.dock.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** A stored key; the version is part of the key, so a new version starts empty. */
data class LocalStorageKey(val name: String, val version: String) {
  val id: String get() = "$name@$version"
}

class LocalStorage(private val file: Path, globalFile: Path? = null) : AbstractCoroutineContextElement(LocalStorage) {
  companion object Key : CoroutineContext.Key<LocalStorage>

  private val serializer = MapSerializer(String.serializer(), String.serializer())
  private val values: MutableMap<String, String> =
    if (Files.exists(file)) Json.decodeFromString(serializer, Files.readString(file)).toMutableMap() else mutableMapOf()

  /** The storage shared by all workspaces. */
  val global: LocalStorage by lazy { if (globalFile == null) this else LocalStorage(globalFile) }

  @Synchronized
  fun get(key: LocalStorageKey): String? = values[key.id]

  @Synchronized
  fun put(key: LocalStorageKey, value: String) {
    values[key.id] = value
    save()
  }

  @Synchronized
  fun remove(key: LocalStorageKey) {
    if (values.remove(key.id) != null) save()
  }

  private fun save() {
    file.parent?.let { Files.createDirectories(it) }
    Files.writeString(file, Json.encodeToString(serializer, values))
  }
}

fun LocalStorage.getString(key: LocalStorageKey): String? = get(key)

fun LocalStorage.putString(key: LocalStorageKey, value: String) = put(key, value)
