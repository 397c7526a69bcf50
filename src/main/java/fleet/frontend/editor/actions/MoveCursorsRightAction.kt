/*
 * Builds the presenter for the right-arrow action. Its callback calls navigateAllCarets with right
 * and the flag false inside mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.right

internal object MoveCursorsRightAction : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    buildAction.allowSupervisor()

    buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
    buildAction.shortcut(CommonTrigger.ArrowRight)
    buildAction.nameAliases("Move Cursors Right")

    // This has the same shape as the Shift+Left action, but uses right and false and is bound to
    // the plain arrow key, with no viewport key read.
    return buildAction.readEditorCallback {
      mutate {
        navigateAllCarets(right, false)
      }
    }
  }
}
