/*
 * Declares typed, serializable keys for a thunk's display name, icon key and pinned flag in
 * navigation parameter data.
 */
package fleet.frontend.navigation

import kotlinx.serialization.builtins.serializer

object NavigationThunkParameters {
  val displayName = NavigationParameterKey("ThunkDisplayName", String.serializer())
  val iconKey = NavigationParameterKey("ThunkIconKey", String.serializer())
  val isPinned = NavigationParameterKey("IsPinned", Boolean.serializer())
}
