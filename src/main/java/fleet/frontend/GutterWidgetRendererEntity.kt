/*
 * Pairs a Kotlin class with a function that renders gutter widgets, stored as a rhizomedb entity
 * whose two properties delegate to companion attributes.
 */
package fleet.frontend

import andel.lines.GutterWidget
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.components.editor.EditorData
import kotlin.reflect.KClass

data class GutterWidgetRendererEntity(override val eid: EID) : Entity {
  val kClass: KClass<*> by kClassAttr
  val renderer: NoriaContext.(GutterWidget, Long, BoundedOpenMap<EditorData, Any>) -> Unit by rendererAttr

  companion object : EntityType<GutterWidgetRendererEntity>(GutterWidgetRendererEntity::class, { GutterWidgetRendererEntity(it) }) {
    // Indexing.UNIQUE allows at most one entity per KClass, so each class maps to a single
    // renderer.
    val kClassAttr = requiredTransient<KClass<*>>("kClass", Indexing.UNIQUE)

    // The renderer runs with a NoriaContext receiver and takes the widget, a Long and the editor
    // data map.
    val rendererAttr = requiredTransient<NoriaContext.(GutterWidget, Long, BoundedOpenMap<EditorData, Any>) -> Unit>("renderer")
  }
}
