/*
 * Delegates to the deleteToLineStart editor extension and holds no state, so one shared object
 * serves every call.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.deleteToLineStart

internal object DeleteToLineStartMutate : MutableEditorFn {
    override fun invoke(editor: MutableEditor) {
        editor.deleteToLineStart()
    }
}
