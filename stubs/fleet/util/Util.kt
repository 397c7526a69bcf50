// Stand-in for fleet.util: small collection, platform and serialization helpers.
package fleet.util

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.concurrent.atomic.AtomicReference

class EnumSet<E : Enum<E>>(private val values: Set<E>) : Set<E> by values {
  override fun equals(other: Any?): Boolean = other is Set<*> && values == other
  override fun hashCode(): Int = values.hashCode()
  override fun toString(): String = values.toString()

  companion object {
    fun <E : Enum<E>> of(vararg values: E): EnumSet<E> = EnumSet(values.toSet())
    inline fun <reified E : Enum<E>> allOf(): EnumSet<E> = EnumSet(enumValues<E>().toSet())
  }
}

fun <E : Enum<E>> enumSetOf(vararg values: E): EnumSet<E> = EnumSet(values.toSet())

inline fun <reified E : Enum<E>> enumSetOfAll(): EnumSet<E> = EnumSet.allOf()

fun <E : Enum<E>> enumSetOfNone(): EnumSet<E> = EnumSet(emptySet())

class Os private constructor(private val name: String) {
  fun isMac(): Boolean = name.startsWith("mac")
  fun isWindows(): Boolean = name.startsWith("windows")
  fun isLinux(): Boolean = name.startsWith("linux")

  companion object {
    val INSTANCE: Os = Os(System.getProperty("os.name").lowercase())
  }
}

class AtomicRef<T>(initial: T) {
  private val ref = AtomicReference(initial)
  fun get(): T = ref.get()
  fun set(value: T) = ref.set(value)
}

class PersistentListSerializer<T>(element: KSerializer<T>) : KSerializer<PersistentList<T>> {
  private val list = ListSerializer(element)
  override val descriptor: SerialDescriptor = list.descriptor
  override fun serialize(encoder: Encoder, value: PersistentList<T>) = list.serialize(encoder, value)
  override fun deserialize(decoder: Decoder): PersistentList<T> = list.deserialize(decoder).toPersistentList()
}

fun <T> Iterable<T>.toBifurcan(): fleet.util.bifurcan.List<T> = fleet.util.bifurcan.List(toList())

/** Null for no element, the element for one, and a throw for more. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val iterator = iterator()
  if (!iterator.hasNext()) return null
  val single = iterator.next()
  require(!iterator.hasNext()) { "more than one element" }
  return single
}

fun <T> List<T>.indexOfOrNull(element: T): Int? = indexOf(element).takeIf { it >= 0 }
