// Stand-in for fleet.common.document: the entity of an open editor, the components attached to a
// document, and the file size thresholds of the settings.
package fleet.common.document

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import noria.ui.components.editor.EditorModel

/** An open editor: its model (document and carets) and the file it shows, if any. */
data class EditorEntity(override val eid: EID) : Entity {
  val model: EditorModel by modelAttr
  val fileAddress: FileAddress? by fileAddressAttr

  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val modelAttr = requiredTransient<EditorModel>("model")
    val fileAddressAttr = optionalTransient<FileAddress>("fileAddress")
  }
}

/** Something attached to a document, such as an editor's layout or popups. */
interface DocumentComponentEntity : Entity

@Serializable
data class FileSizeThreshold(val bytes: Long)

val Int.MB: FileSizeThreshold get() = FileSizeThreshold(this * 1024L * 1024L)
