/*
 * Factory that turns an entity id and an initialization flag into an EditorTooltipGeneratedImpl
 * bound to this schema.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class EditorTooltipGeneratedSchema : EntityFactory {
  override fun create(
    eid: Int,
    initialized: Boolean,
  ): Entity = EditorTooltipGeneratedImpl(eid, initialized, this)
}
