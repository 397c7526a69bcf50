/*
 * Read callback for the document-end action; it only applies MoveCursorsToDocumentEndMutate
 * through scope.mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object MoveCursorsToDocumentEndCallback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(MoveCursorsToDocumentEndMutate)
  }
}
