package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.pageUp
import noria.ui.components.editor.IEditorViewport

internal class PageUpMutate(val editorViewport: IEditorViewport) : (MutableEditor) -> Unit {
	override fun invoke(editor: MutableEditor) {
		// Moves every caret by pageUp; it omits the trailing true that PageUpWithSelectionMutate
		// passes.
		navigateAllCarets(editor, pageUp, editorViewport)
	}
}
