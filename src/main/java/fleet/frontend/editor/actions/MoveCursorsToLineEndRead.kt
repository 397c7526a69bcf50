package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

/**
 * Resolves no data keys; it only hands off MoveCursorsToLineEndMutate.
 */
internal object MoveCursorsToLineEndRead : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        scope.mutate(MoveCursorsToLineEndMutate)
    }
}
