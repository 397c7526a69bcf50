package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Applies MoveCursorsToLineStartWithSelectionMutate through the scope's mutate without first
 * reading any data from the scope.
 */
internal object MoveCursorsToLineStartWithSelectionRead : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        scope.mutate(MoveCursorsToLineStartWithSelectionMutate)
    }
}
