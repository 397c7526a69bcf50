/*
 * Concrete EditorTooltip entity, built by EditorTooltipGeneratedSchema from an entity id and an
 * initialization flag.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.BaseEntity

internal class EditorTooltipGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: EditorTooltipGeneratedSchema,
) : BaseEntity(eid, EditorTooltip::class, initialized), EditorTooltip
