/*
 * Declares the Move Cursor to Document End action with no shortcut, so it is reached by its name
 * alias.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import noria.model.buildAction
import fleet.frontend.actions.readEditorCallback
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG

internal val moveCursorsToDocumentEndAction = buildAction {
  allowSupervisor()
  tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
  nameAliases("Move Cursor to Document End")
  // MoveCursorsToDocumentEndCallback moves every caret to documentEnd.
  readEditorCallback(MoveCursorsToDocumentEndCallback)
}
