/*
 * Stores a fold id and an owning editor as required database attributes. On retraction, onRetract
 * reads the editor's layout and the fold id, then returns a callback that finds the fold in the
 * layout's markup and passes it to toggleFolds.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getRequired
import fleet.common.document.EditorEntity
import fleet.frontend.editor.layout
import kotlinx.serialization.builtins.serializer

interface EditorInputFoldEntity : RetractableEntity, Entity {
    val foldId: Long get() = getRequired(FoldIdAttr)
    val editor: EditorEntity get() = getRequired(EditorAttr)

    companion object : Mixin<EditorInputFoldEntity>(EditorInputFoldEntity::class) {
        val FoldIdAttr: Required<Long> = requiredValue("foldId", Long.serializer())
        val EditorAttr: Required<EditorEntity> = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    }

    override fun onRetract(): RetractableEntity.Callback {
        // Captured up front so the callback does not read this entity.
        val layout = editor.layout

        val foldId = foldId

        return RetractableEntity.Callback {
            // The layout may be null or already gone when the callback runs, and in that case
            // nothing happens.
            if (layout != null && layout.exists()) {
                // An unknown fold id also ends the callback quietly.
                val fold = layout.editorMarkup.folds.findById(foldId) ?: return@Callback
                // Only the second list carries the fold, and the first stays empty.
                layout.toggleFolds(
                  emptyList(),
                  listOf(fold)
                )
            }
        }
    }
}
