package fleet.frontend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import noria.ui.events.Chord

/**
 * When to beep on a key chord that nothing handled: never, or for the listed chords.
 */
@Serializable
sealed interface UnhandledInputBeepConfiguration {
  @Serializable
  @SerialName("never")
  data object Never : UnhandledInputBeepConfiguration

  @Serializable
  @SerialName("complex")
  data class Complex(val chords: List<Chord>) : UnhandledInputBeepConfiguration
}
