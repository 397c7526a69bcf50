package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.pageDown
import noria.ui.components.editor.IEditorViewport

internal class PageDownMutate(val editorViewport: IEditorViewport) : (MutableEditor) -> Unit {
	override fun invoke(editor: MutableEditor) {
		// Moves every caret by pageDown; it omits the trailing true that PageDownWithSelectionMutate
		// passes.
		navigateAllCarets(editor, pageDown, editorViewport)
	}
}
