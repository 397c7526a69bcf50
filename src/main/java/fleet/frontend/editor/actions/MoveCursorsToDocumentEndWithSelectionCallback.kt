package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Only delegates; all behavior lives in MoveCursorsToDocumentEndWithSelectionMutate, applied
 * through scope.mutate.
 */
internal object MoveCursorsToDocumentEndWithSelectionCallback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(MoveCursorsToDocumentEndWithSelectionMutate)
  }
}
