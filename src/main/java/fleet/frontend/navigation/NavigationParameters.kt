/*
 * Describes what a navigation asks for and where it lands. NavigationParameters wraps an open map
 * read and written through NavigationParameterKey values, and it serializes as a plain map of
 * serialized values. FileViewLocation bundles a NavigationLocation with optional caret positions,
 * a title and the parameters. SerializedViewLocation keeps its value encoded until viewLocation()
 * finds a serializer, either FileViewLocation's for the "file" id or the registered view type's.
 * The extension functions at the end turn a Location or a FileDescriptor into these forms.
 */
package fleet.frontend.navigation

import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import fleet.util.openmap.MutableSerializableOpenMap
import fleet.util.openmap.SerializableKey
import fleet.util.openmap.SerializableOpenMap
import fleet.util.openmap.SerializedValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** An open map of what a navigation asks for; stored as is in thunks and recovered layouts. */
@Serializable(with = NavigationParametersSerializer::class)
data class NavigationParameters(val data: SerializableOpenMap<NavigationParameters> = SerializableOpenMap()) {
  val fileDescriptor: FileDescriptor?
    get() = data[Companion.fileDescriptor]

  val fileAddress: FileAddress?
    get() = fileDescriptor?.navigationLocation()?.fileAddress

  /**
   * Edits a mutable form of the map with f and returns a new NavigationParameters built from the
   * result.
   */
  fun update(f: MutableSerializableOpenMap<NavigationParameters>.() -> Unit): NavigationParameters =
    NavigationParameters(data.mut().apply(f).build())

  companion object {
    val fileDescriptor = NavigationParameterKey("FileDescriptor", FileDescriptor.serializer())
    val editorTitle = NavigationParameterKey("EditorTitle", String.serializer())

    // Lets callers write NavigationParameters { ... }, which starts from an empty map and applies
    // the block.
    operator fun invoke(f: MutableSerializableOpenMap<NavigationParameters>.() -> Unit): NavigationParameters =
      NavigationParameters().update(f)
  }
}

// Kept as the plain map of serialized values, so keys unknown to this build survive a round trip.
internal object NavigationParametersSerializer : KSerializer<NavigationParameters> {
  private val map = MapSerializer(String.serializer(), SerializedValue.serializer())
  override val descriptor = map.descriptor
  override fun serialize(encoder: Encoder, value: NavigationParameters) = map.serialize(encoder, value.data.values)
  override fun deserialize(decoder: Decoder) = NavigationParameters(SerializableOpenMap(map.deserialize(decoder)))
}

/**
 * The second type argument ties the key to maps of NavigationParameters.
 */
fun <V> NavigationParameterKey(name: String, serializer: KSerializer<V>): SerializableKey<V, NavigationParameters> =
  SerializableKey(name, serializer)

object EditorNavigationParameters {
  val navigationCaretPositions = NavigationParameterKey("NavigationCaretPositions", ListSerializer(NavigationCaretPosition.serializer()))
}

/** A view location whose value is kept serialized until its view type is known. */
@Serializable
data class SerializedViewLocation(val viewTypeId: String, val value: SerializedValue) {
  @Suppress("UNCHECKED_CAST")
  fun <T> viewLocation(): ViewLocation<T>? {
    // File locations have no view type of their own: they are dispatched to one when navigated.
    val serializer = if (viewTypeId == fileViewId.id) FileViewLocation.serializer()
    else ViewTypeEntity.byId(ViewTypeId<Any?>(viewTypeId))?.desc?.serializer ?: return null
    return ViewLocation(ViewTypeId(viewTypeId), value.get(serializer as KSerializer<T>))
  }
}

@Serializable
sealed class NavigationLocation {
  abstract val fileAddress: FileAddress?

  @Serializable
  data class File(override val fileAddress: FileAddress) : NavigationLocation()

  @Serializable
  data class Document(val documentId: String, val version: Long?, val fallbackFileAddress: FileAddress?) : NavigationLocation() {
    // A document location has only its fallback address, which may be null.
    override val fileAddress: FileAddress? get() = fallbackFileAddress
  }
}

@Serializable
sealed class NavigationCaretPosition {
  @Serializable
  data class Offset(val offset: Long, val selectionStart: Long = offset, val selectionEnd: Long = offset) : NavigationCaretPosition()
}

/** The location of the abstract file view, which navigation dispatches to a concrete view type. */
@Serializable
data class FileViewLocation(
  val location: NavigationLocation,
  val caretPositions: List<NavigationCaretPosition>? = null,
  val customTitle: String? = null,
  val navigationParameters: NavigationParameters = NavigationParameters(),
)

val fileViewId: ViewTypeId<FileViewLocation> = ViewTypeId("file")

fun Location.toFileViewLocation(): FileViewLocation =
  FileViewLocation(NavigationLocation.File(fileAddress), offset?.let { listOf(NavigationCaretPosition.Offset(it)) })

/**
 * Document descriptors keep their id, version and fallback address, while Address descriptors
 * become plain file locations.
 */
fun FileDescriptor.navigationLocation(): NavigationLocation = when (this) {
  is FileDescriptor.Document -> NavigationLocation.Document(documentId, version, fallbackFileAddress)
  is FileDescriptor.Address -> NavigationLocation.File(fileAddress)
}
