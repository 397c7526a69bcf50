package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Only delegates; all behavior lives in MoveCursorsToDocumentStartWithSelectionMutate, applied
 * through scope.mutate.
 */
internal object MoveCursorsToDocumentStartWithSelectionCallback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(MoveCursorsToDocumentStartWithSelectionMutate)
  }
}
