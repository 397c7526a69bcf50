package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.home
import noria.model.components.editor.navigateAllCarets

/**
 * Navigates all carets with home plus true, which is the only argument that differs from
 * MoveCursorsToLineStartMutate; no viewport is passed.
 */
internal object MoveCursorsToLineStartWithSelectionMutate : MutableEditorFn {
    override fun invoke(editor: MutableEditor) {
        editor.navigateAllCarets(home, true)
    }
}
