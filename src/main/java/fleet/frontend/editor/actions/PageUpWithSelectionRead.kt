/*
 * Resolves the required viewport from the perform scope and hands it to PageUpWithSelectionMutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope
import noria.model.Requirement
import noria.ui.components.editor.IEditorViewport

internal class PageUpWithSelectionRead(val editorViewport: Requirement<IEditorViewport>) : (EditorPerformScope) -> Unit {
	override fun invoke(scope: EditorPerformScope) {
		// That mutate pages every caret up, passing true last.
		val editorViewport: IEditorViewport = scope.getValue(editorViewport)
		scope.mutate(PageUpWithSelectionMutate(editorViewport))
	}
}
