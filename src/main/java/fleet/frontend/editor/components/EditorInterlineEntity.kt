/*
 * Stores an interline id, its line-based height and an owning editor as required attributes. On
 * retraction, onRetract captures the editor's layout and the interline id. The returned callback
 * then removes that interline from the layout, as long as the layout still exists.
 */
package fleet.frontend.editor.components

import andel.lines.LineBasedHeight
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getRequired
import fleet.common.document.EditorEntity
import fleet.frontend.editor.layout
import kotlinx.serialization.builtins.serializer

interface EditorInterlineEntity : RetractableEntity, Entity {
    val interlineId: Long get() = getRequired(InterlineIdAttr)
    val lineBasedHeight: LineBasedHeight get() = getRequired(LineBasedHeightAttr)
    val editor: EditorEntity get() = getRequired(EditorAttr)

    companion object : Mixin<EditorInterlineEntity>(EditorInterlineEntity::class) {
        val InterlineIdAttr: Required<Long> = requiredValue("interlineId", Long.serializer())
        // Declared transient and given no serializer, unlike the id attribute and the editor
        // reference.
        val LineBasedHeightAttr: Required<LineBasedHeight> = requiredTransient("lineBasedHeight")
        val EditorAttr: Required<EditorEntity> = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    }

    override fun onRetract(): RetractableEntity.Callback {
        // Captured up front so the callback does not read this entity.
        val layout = editor.layout

        val interlineId = interlineId
        return RetractableEntity.Callback {
            // Skipped when the editor had no layout or when the layout has since been removed.
            if (layout != null && layout.exists()) {
                layout.removeInterline(interlineId)
            }
        }
    }
}
