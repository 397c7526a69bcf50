/*
 * Builds the Hide Popup action, bound to both Cancel and ClosePopup.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import noria.model.buildAction
import noria.model.CommonDataKeys
import noria.model.CommonTrigger

internal val hidePopupAction = buildAction {
  allowSupervisor()
  shortcut(CommonTrigger.Cancel)
  shortcut(CommonTrigger.ClosePopup)

  nameAliases("Hide Popup")

  // Required, so the action is presented only where an editor model is present, though the
  // callback never reads it.
  required(CommonDataKeys.editorModel)
  val editorPopup = required(CommonDataKeys.editorPopup)
  callback(HidePopupCallback(editorPopup))
}
