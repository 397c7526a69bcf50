/*
 * Builds the presenter for the Shift+Left action. Its callback calls navigateAllCarets with left
 * and the flag true inside mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.left
import noria.model.components.editor.navigateAllCarets

internal object MoveCursorsLeftWithSelectionAction : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    buildAction.allowSupervisor()

    buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
    buildAction.shortcut(CommonTrigger.ShiftArrowLeft)
    buildAction.nameAliases("Move Cursors Left with Selection")

    // Unlike the up and down actions, this one declares no viewport key. The right-arrow action
    // makes the same call with false in place of true.
    return buildAction.readEditorCallback {
      mutate {
        navigateAllCarets(left, true)
      }
    }
  }
}
