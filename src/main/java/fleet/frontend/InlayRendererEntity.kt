/*
 * Pairs a Kotlin class with a function that renders an Inlay in a NoriaContext, stored as a
 * rhizomedb entity.
 */
package fleet.frontend

import andel.lines.Inlay
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import noria.NoriaContext
import kotlin.reflect.KClass

data class InlayRendererEntity(override val eid: EID) : Entity {
  val kClass: KClass<*> by kClassAttr
  val renderer: NoriaContext.(Inlay) -> Unit by rendererAttr

  companion object : EntityType<InlayRendererEntity>(InlayRendererEntity::class, { InlayRendererEntity(it) }) {
    // Indexing.UNIQUE keeps one inlay renderer entity per class, so the class serves as a lookup
    // key.
    val kClassAttr = requiredTransient<KClass<*>>("kClass", Indexing.UNIQUE)

    // Takes only the Inlay, with no editor data map.
    val rendererAttr = requiredTransient<NoriaContext.(Inlay) -> Unit>("renderer")
  }
}
