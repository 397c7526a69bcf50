package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.pageDown
import noria.ui.components.editor.IEditorViewport

internal class PageDownWithSelectionMutate(val editorViewport: IEditorViewport) : (MutableEditor) -> Unit {
	override fun invoke(editor: MutableEditor) {
		// Same pageDown move as PageDownMutate, plus a trailing true for the Shift variant.
		navigateAllCarets(editor, pageDown, editorViewport, true)
	}
}
