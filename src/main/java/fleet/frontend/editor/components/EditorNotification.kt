package fleet.frontend.editor.components

import andel.editor.Anchor
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorComponentEntity
import noria.model.ThemeKey
import noria.windowManagement.api.Point

/** A notice shown over an editor: an icon and a line of text. */
data class EditorNotificationEntity(override val eid: EID) : EditorPopupEntity {
  val text: String by textAttr
  val icon: ThemeKey<String> by iconAttr

  companion object : EntityType<EditorNotificationEntity>(EditorNotificationEntity::class, ::EditorNotificationEntity, EditorPopupEntity) {
    val textAttr = requiredTransient<String>("text")
    val iconAttr = requiredTransient<ThemeKey<String>>("icon")
  }
}

/** Shows a notice at [offset] of the editor's text, or at [point] when one is given. */
fun ChangeScope.showEditorNotification(editor: EditorEntity, offset: Long, point: Point?, text: String, icon: ThemeKey<String>): EditorNotificationEntity =
  new(EditorNotificationEntity) {
    it[EditorComponentEntity.EditorAttr] = editor
    it[EditorPopupEntity.AnchorAttr] = Anchor(editor.model.editor.document, offset)
    it[EditorPopupEntity.PointAttr] = point
    it[EditorPopupEntity.PopupKeyAttr] = "editor.notification"
    it[EditorNotificationEntity.textAttr] = text
    it[EditorNotificationEntity.iconAttr] = icon
  }
