/*
 * Pairs a Kotlin class with a function that renders an Interline, stored as a rhizomedb entity
 * whose two properties delegate to companion attributes.
 */
package fleet.frontend

import andel.lines.Interline
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.components.editor.EditorData
import kotlin.reflect.KClass

data class InterlineRendererEntity(override val eid: EID) : Entity {
  val kClass: KClass<*> by kClassAttr
  val renderer: NoriaContext.(Interline, BoundedOpenMap<EditorData, Any>) -> Unit by rendererAttr

  companion object : EntityType<InterlineRendererEntity>(InterlineRendererEntity::class, { InterlineRendererEntity(it) }) {
    // Indexing.UNIQUE allows only one interline renderer entity per class.
    val kClassAttr = requiredTransient<KClass<*>>("kClass", Indexing.UNIQUE)

    // The renderer receives the Interline and the editor data map.
    val rendererAttr = requiredTransient<NoriaContext.(Interline, BoundedOpenMap<EditorData, Any>) -> Unit>("renderer")
  }
}
