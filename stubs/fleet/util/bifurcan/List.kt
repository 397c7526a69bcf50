// Stand-in for the persistent bifurcan list: an immutable list whose updates return new lists.
package fleet.util.bifurcan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class List<T>(private val items: kotlin.collections.List<T> = emptyList()) : kotlin.collections.List<T> by items {
  fun set(index: Int, value: T): List<T> = List(items.toMutableList().also { it[index] = value })

  fun concat(other: kotlin.collections.List<T>): List<T> = List(items + other)

  /** The elements before and after [element]; without it, everything lands on the left. */
  fun leftAndRight(element: T): Pair<List<T>, List<T>> {
    val index = items.indexOf(element)
    if (index < 0) return this to List()
    return List(items.subList(0, index)) to List(items.subList(index + 1, items.size))
  }

  override fun equals(other: Any?): Boolean = other is kotlin.collections.List<*> && items == other
  override fun hashCode(): Int = items.hashCode()
  override fun toString(): String = items.toString()

  companion object {
    fun <T> serializer(element: KSerializer<T>): KSerializer<List<T>> = object : KSerializer<List<T>> {
      private val list = ListSerializer(element)
      override val descriptor: SerialDescriptor = list.descriptor
      override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)
      override fun deserialize(decoder: Decoder): List<T> = List(list.deserialize(decoder))
    }
  }
}
