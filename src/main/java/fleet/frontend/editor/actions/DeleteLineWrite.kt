/*
 * Resolves the viewport requirement that DeleteLine declared, then runs a new DeleteLineMutate
 * through the scope's mutate with the resolved value, which may be null.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope
import noria.model.Requirement
import noria.ui.components.editor.IEditorViewport

internal class DeleteLineWrite(private val editorViewportKey: Requirement<IEditorViewport>) : EditorPerformScopeFn {
    override fun invoke(scope: EditorPerformScope) {
        val editorViewport = scope.getValue(editorViewportKey)
        scope.mutate(DeleteLineMutate(editorViewport))
    }
}
