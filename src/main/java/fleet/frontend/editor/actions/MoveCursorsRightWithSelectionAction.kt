/*
 * Defines the Shift+Right action that moves every caret one step right with selection, tagged as a
 * caret or selection change so it is grouped with similar actions.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.right

internal val moveCursorsRightWithSelectionAction = buildAction {
  allowSupervisor()
  tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
  nameAliases("Move Cursors Right with Selection")
  shortcut(CommonTrigger.ShiftArrowRight)
  // A read callback is used here, yet the caret moves still run inside mutate.
  readEditorCallback {
    mutate {
      navigateAllCarets(right, true)
    }
  }
}
