/*
 * Defines the Cancel-triggered action that closes the last modal of the editor layout holding the
 * last editor entity, hiding itself when there is no such layout or modal.
 */
package fleet.frontend.editor.actions

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.takeIfExists
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.kernel.change
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.launch
import noria.model.CommonTrigger
import noria.model.buildAction

val closeModalEntityAction = buildAction {
  shortcut(CommonTrigger.Cancel)
  val lastEditorEntity = required(FleetDataKeys.lastEditorEntity)
  allowSupervisor()
  dynamic {
    // At most one layout may own the editor; more than one is an error
    val el = entities(EditorComponentEntity.EditorAttr, getValue(lastEditorEntity)).filterIsInstance<EditorLayoutEntity>().singleOrNullOrThrow()
    val modalEntities = el?.modalEntities
    // A missing layout and a null or empty modal list both hide the action, so no callback is
    // registered for them.
    if (el == null || modalEntities.isNullOrEmpty()) {
      hidden = true
    }
    else {
      callback {
        // The layout may be gone by the time this coroutine runs, so takeIfExists inside change
        // skips the close instead of touching a removed entity.
        coroutineScope.launch {
          change {
            takeIfExists(el)?.closeLastModal()
          }
        }
      }
    }
  }
}
