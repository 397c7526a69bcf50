/*
 * Deletes the line through the editor and passes along the viewport as given, even when it is
 * null.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.ui.components.editor.IEditorViewport

internal class DeleteLineMutate(private val editorViewport: IEditorViewport?) : MutableEditorFn {
    override fun invoke(editor: MutableEditor) {
        editor.deleteLine(editorViewport)
    }
}
