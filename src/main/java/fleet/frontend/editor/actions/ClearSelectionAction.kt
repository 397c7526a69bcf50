/*
 * Builds the Cancel-bound action that collapses extra carets and clears selections. Its presenter
 * reads the editor model and hides the action when there is nothing to clear. Otherwise it
 * installs a callback that runs both drops inside one mutation.
 */
package fleet.frontend.editor.actions

import andel.editor.dropAllSelections
import andel.editor.dropMultiCaret
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorDynamic
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

/**
 * Action to clear selections and drop extra carets.
 * Hidden when there is a single caret and nothing is selected.
 */
data object ClearSelectionAction : (ActionBuilder) -> Presenter {
    override fun invoke(buildAction: ActionBuilder): Presenter {
        buildAction.allowSupervisor()
        buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
        val editorModelKey = buildAction.required(CommonDataKeys.editorModel)
        buildAction.shortcut(CommonTrigger.Cancel)
        buildAction.nameAliases("Clear Selection", "Deselect")

        return buildAction.readEditorDynamic {
            val editor = getValue(editorModelKey).editor
            // For example, one caret with a selection keeps the action visible, and so do two bare
            // carets. A single bare caret hides it, and so do zero carets, because all() is true
            // on an empty list.
            if (editor.multiCaret.carets.size <= 1 && editor.multiCaret.carets.all { !it.hasSelection() }) {
                setHidden(true)
                // Returning early skips editorCallback, so no callback is installed while the
                // action is hidden.
                return@readEditorDynamic
            }

            editorCallback {
                mutate {
                    dropMultiCaret()
                    dropAllSelections()
                }
            }
        }
    }
}
