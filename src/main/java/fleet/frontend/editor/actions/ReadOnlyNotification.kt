/*
 * A change, applied inside a database change scope, that shows a locked-icon notice on the editor
 * at the primary caret's offset saying the file is read-only.
 */
package fleet.frontend.editor.actions

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.showEditorNotification
import fleet.frontend.editor.multiCaret
import fleet.frontend.icons.IconKeys

internal class ReadOnlyNotification(private val entity: EditorEntity) : (ChangeScope) -> Unit{
  override fun invoke(changeScope: ChangeScope) {
    changeScope.showEditorNotification(
      entity,
      entity.multiCaret.primaryCaret.offset,
      null,
      "Read-only file. Changes cannot be made.",
      IconKeys.locked
    )
  }
}
