/*
 * Builds the presenter for the down-arrow action. Its callback reads the editor viewport and calls
 * navigateAllCarets with down inside mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.down
import noria.model.components.editor.navigateAllCarets

internal object MoveCursorsDownAction : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    buildAction.allowSupervisor()

    buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
    buildAction.shortcut(CommonTrigger.ArrowDown)
    buildAction.nameAliases("Move Cursors Down")

    // This matches the up action, which differs only in direction and shortcut. The key is
    // declared through optional here, and getValue reads it inside the callback.
    val editorViewportKey = buildAction.optional(CommonDataKeys.editorViewport)

    return buildAction.readEditorCallback {
      val editorViewport = getValue(editorViewportKey)
      mutate {
        // The viewport goes to navigateAllCarets as the second argument, where the left and right
        // actions pass a boolean literal instead.
        navigateAllCarets(down, editorViewport)
      }
    }
  }
}
