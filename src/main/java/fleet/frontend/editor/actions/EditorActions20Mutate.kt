package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.pageDown
import noria.ui.components.editor.IEditorViewport

internal class EditorActions20Mutate(val editorViewport: IEditorViewport) : Function1<MutableEditor, Unit> {
	override fun invoke(editor: MutableEditor) {
		// Moves every caret by pageDown; it omits the trailing true that EditorActions22Mutate
		// passes.
		navigateAllCarets(editor, pageDown, editorViewport)
	}
}
