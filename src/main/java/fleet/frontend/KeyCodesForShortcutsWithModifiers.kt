/*
 * A serializable choice of where shortcut key codes come from, stored under camel-case names.
 */
package fleet.frontend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class KeyCodesForShortcutsWithModifiers {
  @SerialName("fromBaseLayer")
  FromBaseLayer,

  @SerialName("fromModifierLayerIfSupported")
  FromModifierLayerIfSupported
}
