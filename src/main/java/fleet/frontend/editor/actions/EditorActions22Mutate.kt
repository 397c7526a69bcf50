package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.pageDown
import noria.ui.components.editor.IEditorViewport

internal class EditorActions22Mutate(val editorViewport: IEditorViewport) : Function1<MutableEditor, Unit> {
	override fun invoke(editor: MutableEditor) {
		// Same pageDown move as EditorActions20Mutate, plus a trailing true for the Shift variant.
		navigateAllCarets(editor, pageDown, editorViewport, true)
	}
}
