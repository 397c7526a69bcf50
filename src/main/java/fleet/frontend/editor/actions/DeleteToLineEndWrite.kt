/*
 * Runs the stateless DeleteToLineEndMutate through the scope's mutate without reading anything
 * from the scope.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object DeleteToLineEndWrite : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        scope.mutate(DeleteToLineEndMutate)
    }
}
