/*
 * Defines the Shift+Up action that moves every caret up with selection; unlike the right-move
 * action it reads an optional editor viewport and passes it to caret navigation.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.up
import noria.ui.components.editor.IEditorViewport

internal val moveCursorsUpWithSelectionAction = buildAction {
  allowSupervisor()
  tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
  shortcut(CommonTrigger.ShiftArrowUp)
  nameAliases("Move Cursors Up with Selection")
  // Declared optional so the action still runs when no viewport is available.
  val editorViewportKey = optional(CommonDataKeys.editorViewport)
  readEditorCallback {
    // The key is optional, so the value may be null and is passed on as is to navigateAllCarets.
    val editorViewport = getValue(editorViewportKey) as IEditorViewport?
    mutate {
      navigateAllCarets(up, editorViewport, true)
    }
  }
}
