/*
 * Forwards the scope directly to mutate with the stateless MoveCursorsToLineStartMutate object.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object MoveCursorsToLineStartRead : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        scope.mutate(MoveCursorsToLineStartMutate)
    }
}
