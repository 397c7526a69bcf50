package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Resolves no data keys; it only hands off MoveCursorsToLineEndWithSelectionMutate.
 */
internal object MoveCursorsToLineEndWithSelectionRead : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        scope.mutate(MoveCursorsToLineEndWithSelectionMutate)
    }
}
