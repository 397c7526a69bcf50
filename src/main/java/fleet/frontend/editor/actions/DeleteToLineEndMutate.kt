/*
 * Delegates to the deleteToLineEnd editor extension and holds no state, so one object serves every
 * call.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.deleteToLineEnd

internal object DeleteToLineEndMutate : MutableEditorFn {
    override fun invoke(editor: MutableEditor) {
        editor.deleteToLineEnd()
    }
}
