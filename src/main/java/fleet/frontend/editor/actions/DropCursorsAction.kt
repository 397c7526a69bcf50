/*
 * Builds a second action bound to Cancel that calls only dropMultiCaret and does not call
 * dropAllSelections. Its presenter shows the action only while the editor has two or more carets.
 */
package fleet.frontend.editor.actions

import andel.editor.dropMultiCaret
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorDynamic
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

data object DropCursorsAction: (ActionBuilder) -> Presenter {
    override fun invoke(buildAction: ActionBuilder): Presenter {
        buildAction.allowSupervisor()
        buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
        buildAction.shortcut(CommonTrigger.Cancel)
        buildAction.nameAliases("Drop Cursors", "Remove Carets", "Remove Cursors")
        val editorModelKey = buildAction.required(CommonDataKeys.editorModel)
        return buildAction.readEditorDynamic {
            val editor = getValue(editorModelKey).editor
            // Selections do not count in this check. A single caret with a selection still hides
            // the action, because there are no extra carets to drop.
            if (editor.multiCaret.carets.size <= 1) {
                setHidden(true)
                // The early return skips registering editorCallback.
                return@readEditorDynamic
            }
            editorCallback {
                mutate {
                    dropMultiCaret()
                }
            }
        }
    }
}
