package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.pageUp
import noria.ui.components.editor.IEditorViewport

internal class PageUpWithSelectionMutate(val editorViewport: IEditorViewport) : (MutableEditor) -> Unit {
	override fun invoke(editor: MutableEditor) {
		// Same pageUp move as PageUpMutate, plus a trailing true for the Shift variant.
		navigateAllCarets(editor, pageUp, editorViewport, true)
	}
}
