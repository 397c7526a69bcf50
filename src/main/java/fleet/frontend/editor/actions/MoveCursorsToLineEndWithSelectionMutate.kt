/*
 * Moves every caret to its line end, passing true, the argument the Shift+End action's mutate adds
 * over plain navigation.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.end
import noria.model.components.editor.navigateAllCarets

internal object MoveCursorsToLineEndWithSelectionMutate : MutableEditorFn {
    override fun invoke(editor: MutableEditor) {
        editor.navigateAllCarets(end, true)
    }
}
