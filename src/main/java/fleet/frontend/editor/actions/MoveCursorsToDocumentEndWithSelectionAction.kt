package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import noria.model.buildAction
import fleet.frontend.actions.readEditorCallback
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG

internal val moveCursorsToDocumentEndWithSelectionAction = buildAction {
  allowSupervisor()
  tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
  nameAliases("Move Cursors to Document End with Selection")
  // Differs from moveCursorsToDocumentEndAction only by the true argument inside its mutate object.
  readEditorCallback(MoveCursorsToDocumentEndWithSelectionCallback)
}
