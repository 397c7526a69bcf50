// Stand-in for fleet.util.openmap: maps keyed by typed keys, whose values are kept as JSON so
// that the whole map can be stored and read back.
package fleet.util.openmap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

private val json = Json { ignoreUnknownKeys = true }

/** A map key of domain [Domain] whose values are [V]s. */
open class Key<V, Domain>(val name: String)

class SerializableKey<V, Domain>(name: String, val serializer: KSerializer<V>) : Key<V, Domain>(name) {
  override fun equals(other: Any?): Boolean = other is SerializableKey<*, *> && other.name == name
  override fun hashCode(): Int = name.hashCode()
  override fun toString(): String = name
}

/** Marker for an open map whose keys are typed by the map's domain; only the type is used. */
interface BoundedOpenMap<Domain, V>

@Serializable(with = SerializedValue.Serializer::class)
class SerializedValue(val json: JsonElement) {
  fun <T> get(serializer: KSerializer<T>): T = fleet.util.openmap.json.decodeFromJsonElement(serializer, json)

  override fun equals(other: Any?): Boolean = other is SerializedValue && other.json == json
  override fun hashCode(): Int = json.hashCode()
  override fun toString(): String = json.toString()

  companion object {
    fun <T> fromDeserializedValue(value: T, serializer: KSerializer<T>): SerializedValue =
      SerializedValue(fleet.util.openmap.json.encodeToJsonElement(serializer, value))
  }

  object Serializer : KSerializer<SerializedValue> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor
    override fun serialize(encoder: Encoder, value: SerializedValue) = JsonElement.serializer().serialize(encoder, value.json)
    override fun deserialize(decoder: Decoder): SerializedValue = SerializedValue(JsonElement.serializer().deserialize(decoder))
  }
}

@Serializable(with = SerializableOpenMap.Serializer::class)
class SerializableOpenMap<Domain>(val values: Map<String, SerializedValue> = emptyMap()) {
  operator fun <V> get(key: SerializableKey<V, Domain>): V? = values[key.name]?.get(key.serializer)

  fun mut(): MutableSerializableOpenMap<Domain> = MutableSerializableOpenMap(values.toMutableMap())

  override fun equals(other: Any?): Boolean = other is SerializableOpenMap<*> && other.values == values
  override fun hashCode(): Int = values.hashCode()
  override fun toString(): String = values.toString()

  class Serializer<Domain>(@Suppress("unused") private val domain: KSerializer<Domain>) : KSerializer<SerializableOpenMap<Domain>> {
    private val map = MapSerializer(String.serializer(), SerializedValue.serializer())
    override val descriptor: SerialDescriptor = map.descriptor
    override fun serialize(encoder: Encoder, value: SerializableOpenMap<Domain>) = map.serialize(encoder, value.values)
    override fun deserialize(decoder: Decoder): SerializableOpenMap<Domain> = SerializableOpenMap(map.deserialize(decoder))
  }
}

class MutableSerializableOpenMap<Domain>(private val values: MutableMap<String, SerializedValue>) {
  operator fun <V> set(key: SerializableKey<V, Domain>, value: V) {
    values[key.name] = SerializedValue.fromDeserializedValue(value, key.serializer)
  }

  operator fun <V> get(key: SerializableKey<V, Domain>): V? = values[key.name]?.get(key.serializer)

  fun remove(key: Key<*, Domain>) {
    values.remove(key.name)
  }

  fun build(): SerializableOpenMap<Domain> = SerializableOpenMap(values.toMap())
}
