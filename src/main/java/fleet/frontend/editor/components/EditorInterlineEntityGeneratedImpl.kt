/*
 * Concrete EditorInterlineEntity that passes its eid and initialized flag to BaseEntity, keeps its
 * schema, and adds no members.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.BaseEntity

public class EditorInterlineEntityGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    public val entitySchema: EditorInterlineEntityGeneratedSchema,
) : BaseEntity(eid, fleet.frontend.editor.components.EditorInterlineEntity::class, initialized),
    fleet.frontend.editor.components.EditorInterlineEntity {

}
