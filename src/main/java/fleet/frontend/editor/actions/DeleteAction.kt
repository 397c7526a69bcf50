/*
 * Defines the forward-delete action: on DeleteForward it deletes forward through a write editor
 * callback, and on systems other than macOS it also answers to the name "Delete".
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.writeEditorCallback
import fleet.util.Os
import noria.model.CommonTrigger
import noria.model.buildAction

internal val deleteAction = buildAction {
  allowSupervisor()
  shortcut(CommonTrigger.DeleteForward)
  if (!Os.INSTANCE.isMac()) {
    nameAliases("Delete")
  }
  writeEditorCallback(true) {
    mutate {
      this.delete(DeleteDirection.FORWARD)
    }
  }
}
