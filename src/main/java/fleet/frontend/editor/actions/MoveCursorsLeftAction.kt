/*
 * Defines the left-arrow caret action: allowed under a supervisor, tagged as a caret or selection
 * change, bound to ArrowLeft and listed under one name.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger
import noria.model.Presenter

/**
 * Left-arrow caret action. When performed, the callback applies MoveCursorsLeftMutate to every
 * cursor.
 */
data object MoveCursorsLeftAction : (ActionBuilder) -> Presenter {

    override fun invoke(buildAction: ActionBuilder): Presenter {
        buildAction.allowSupervisor()
        buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
        buildAction.shortcut(CommonTrigger.ArrowLeft)
        buildAction.nameAliases(
            "Move Cursors Left"
        )

        // All movement logic lives in MoveCursorsLeftMutate, which is passed to mutate as-is. This
        // builder declares no required data and no hiding condition.
        return buildAction.readEditorCallback {
            mutate(MoveCursorsLeftMutate)
        }
    }

}
