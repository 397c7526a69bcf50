package fleet.frontend.editor.components

import andel.editor.Anchor
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.layout.ActionOwnerEntity
import noria.windowManagement.api.Point

/** A popup over an editor, anchored at an offset that follows the edits (or at a [point]). */
interface EditorPopupEntity : EditorComponentEntity, ActionOwnerEntity {
  val anchor: Anchor get() = getRequired(AnchorAttr)
  val point: Point? get() = getOptional(PointAttr)
  val popupKey: String get() = getRequired(PopupKeyAttr)

  /** Runs in a change: the popup goes away. */
  fun close() = requireChangeScope { delete(this@EditorPopupEntity) }

  companion object : Mixin<EditorPopupEntity>(EditorPopupEntity::class, EditorComponentEntity) {
    val AnchorAttr = requiredTransient<Anchor>("anchor")
    val PointAttr = optionalTransient<Point>("point")
    val PopupKeyAttr = requiredTransient<String>("popupKey")
  }
}
