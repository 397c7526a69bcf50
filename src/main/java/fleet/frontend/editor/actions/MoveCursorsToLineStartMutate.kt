package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.home
import noria.model.components.editor.navigateAllCarets

/**
 * Navigates all carets with home and nothing else, so it passes neither a viewport nor the true
 * flag.
 */
internal object MoveCursorsToLineStartMutate : MutableEditorFn {
    override fun invoke(editor: MutableEditor) {
        editor.navigateAllCarets(home)
    }
}
