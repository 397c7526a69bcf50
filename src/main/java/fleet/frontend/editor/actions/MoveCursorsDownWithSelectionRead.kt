package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope
import noria.model.Requirement
import noria.ui.components.editor.IEditorViewport

/**
 * Resolves the viewport requirement captured by MoveCursorsDownWithSelection and passes the
 * nullable result to a new MoveCursorsDownWithSelectionMutate, which the scope's mutate then
 * applies.
 */
internal class MoveCursorsDownWithSelectionRead(private val editorViewportKey: Requirement<IEditorViewport>) : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        val editorViewport = scope.getValue(editorViewportKey)
        scope.mutate(MoveCursorsDownWithSelectionMutate(editorViewport))
    }
}
