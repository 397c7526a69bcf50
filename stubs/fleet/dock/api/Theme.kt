// Stand-in for the dock's theme state: the selected theme id, held in the coroutine context.
package fleet.dock.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

@Serializable
data class ThemeId(val id: String)

/**
 * The selected theme with a revision: setting it again, even to the same id, emits anew, so a
 * theme whose file changed is loaded again.
 */
class SelectedThemeState(initial: ThemeId) : AbstractCoroutineContextElement(SelectedThemeState) {
  companion object Key : CoroutineContext.Key<SelectedThemeState>

  private val state = MutableStateFlow(initial to 0L)

  val theme: StateFlow<Pair<ThemeId, Long>> get() = state

  fun setTheme(id: ThemeId) = state.update { (_, revision) -> id to revision + 1 }
}

val SelectedThemeState.current: ThemeId get() = theme.value.first
