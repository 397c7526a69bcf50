package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.down
import noria.model.components.editor.navigateAllCarets
import noria.ui.components.editor.IEditorViewport

/**
 * Navigates all carets with down, the nullable viewport and true; the same true flag separates the
 * line-start variants in this package.
 */
internal class MoveCursorsDownWithSelectionMutate(private val editorViewport: IEditorViewport?) : MutableEditorFn {
    override fun invoke(editor: MutableEditor) {
        editor.navigateAllCarets(down, editorViewport, true)
    }
}
