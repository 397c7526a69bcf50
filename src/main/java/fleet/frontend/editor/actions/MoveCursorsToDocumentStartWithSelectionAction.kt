package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import noria.model.buildAction
import fleet.frontend.actions.readEditorCallback
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG

internal val moveCursorsToDocumentStartWithSelectionAction = buildAction {
  allowSupervisor()
  tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
  nameAliases("Move Cursors to Document Start with Selection")
  // Differs from moveCursorsToDocumentStartAction only by the true argument inside its mutate
  // object.
  readEditorCallback(MoveCursorsToDocumentStartWithSelectionCallback)
}
