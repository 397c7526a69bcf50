/*
 * Registers the select-all action on the SelectAll trigger, with no name alias.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import noria.model.buildAction
import fleet.frontend.actions.readEditorCallback
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger

internal val selectAllAction = buildAction {
  allowSupervisor()
  tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
  shortcut(CommonTrigger.SelectAll)
  // SelectAllCallback runs as a read editor callback and applies SelectAllMutate.
  readEditorCallback(SelectAllCallback)
}
