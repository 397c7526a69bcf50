/*
 * Runs the stateless DeleteToLineStartMutate through the scope's mutate without reading anything
 * from the scope.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object DeleteToLineStartWrite : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        scope.mutate(DeleteToLineStartMutate)
    }
}
