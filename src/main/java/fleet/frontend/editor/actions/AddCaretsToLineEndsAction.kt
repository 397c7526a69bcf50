/*
 * Registers an action that runs addCaretPerSelectedLine inside a single editor mutation. It is
 * allowed under a supervisor, tagged as a caret or selection change, and findable under three
 * alternative names.
 */
package fleet.frontend.editor.actions

import andel.editor.addCaretPerSelectedLine
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.Presenter

data object AddCaretsToLineEndsAction: (ActionBuilder) -> Presenter {
    override fun invoke(buildAction: ActionBuilder): Presenter {
        buildAction.allowSupervisor()
        buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
        // These aliases only add search names. No shortcut is bound here, unlike the Cancel-bound
        // caret actions.
        buildAction.nameAliases("Add Cursors to Ends of Selected Lines", "Add Multi-Carets to Ends of Selected Lines", "Add Multi-Cursors to Ends of Selected Lines")

        return buildAction.readEditorCallback {
            mutate {
                addCaretPerSelectedLine()
            }
        }
    }
}
