package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Only delegates; all behavior lives in EditorActions26Mutate, applied through scope.mutate.
 */
internal object EditorActions26Callback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(EditorActions26Mutate)
  }
}
