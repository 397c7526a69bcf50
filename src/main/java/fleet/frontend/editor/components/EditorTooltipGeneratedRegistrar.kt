/*
 * Registers the EditorTooltip entity type. It declares each supertype, from
 * DocumentComponentEntity through EditorTooltip itself, and then returns the factory that builds
 * tooltip instances.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.common.document.DocumentComponentEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.layout.ActionOwnerEntity

internal object EditorTooltipGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(DocumentComponentEntity::class)
    RTsuperclass(EditorComponentEntity::class)
    RTsuperclass(ActionOwnerEntity::class)
    RTsuperclass(EditorPopupEntity::class)
    RTsuperclass(EditorTooltip::class)
    // The returned factory creates an EditorTooltipGeneratedImpl for each tooltip entity id.
    return EditorTooltipGeneratedSchema()
  }
}
