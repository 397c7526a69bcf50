package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Only delegates; the change is applied through scope.mutate like the others.
 */
internal object EditorActions28Callback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(EditorActions28Mutate)
  }
}
