/*
 * Declares the Move Cursor to Document Start action with no shortcut, tagged as a caret or
 * selection change.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import noria.model.buildAction
import fleet.frontend.actions.readEditorCallback
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.components.editor.documentStart
import noria.model.components.editor.navigateAllCarets

internal val moveCursorsToDocumentStartAction = buildAction {
  allowSupervisor()
  tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
  nameAliases("Move Cursor to Document Start")
  // An inline lambda does the work, making the same navigateAllCarets(documentStart) call that
  // MoveCursorsToDocumentStartMutate makes.
  readEditorCallback {
    mutate { navigateAllCarets(documentStart) }
  }
}
