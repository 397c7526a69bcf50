// Stand-in for noria.ui.events' key chords: modifiers and one key, written as in keymaps
// ("cmd-shift-a", "escape") and stored in that form.
package noria.ui.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Chord.Serializer::class)
data class Chord(val modifiers: Set<String>, val key: String) {
  fun toKeymapRepresentation(): String = (modifiers.sorted() + key).joinToString("-")

  override fun toString(): String = toKeymapRepresentation()

  companion object {
    private val modifierNames = setOf("cmd", "ctrl", "alt", "shift", "meta")
    private val namedKeys = setOf(
      "escape", "capslock", "enter", "tab", "space", "backspace", "delete", "insert", "home", "end",
      "pageup", "pagedown", "left", "right", "up", "down",
    ) + (1..12).map { "f$it" }

    fun fromKeymapRepresentation(s: String): Result<Chord> = runCatching {
      val parts = s.trim().lowercase().split("-")
      val key = parts.last()
      val modifiers = parts.dropLast(1).toSet()
      require(modifiers.all { it in modifierNames }) { "unknown modifier in chord '$s'" }
      require(key in namedKeys || (key.length == 1 && !key[0].isWhitespace())) { "unknown key in chord '$s'" }
      Chord(modifiers, key)
    }
  }

  object Serializer : KSerializer<Chord> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("noria.ui.events.Chord", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Chord) = encoder.encodeString(value.toKeymapRepresentation())
    override fun deserialize(decoder: Decoder): Chord = fromKeymapRepresentation(decoder.decodeString()).getOrThrow()
  }
}
