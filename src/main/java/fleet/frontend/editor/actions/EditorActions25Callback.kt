package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Only delegates; all behavior lives in EditorActions25Mutate, applied through scope.mutate.
 */
internal object EditorActions25Callback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(EditorActions25Mutate)
  }
}
