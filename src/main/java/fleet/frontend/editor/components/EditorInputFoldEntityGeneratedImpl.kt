/*
 * Concrete EditorInputFoldEntity that passes its eid and initialized flag to BaseEntity, keeps its
 * schema, and adds no members.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.BaseEntity

public class EditorInputFoldEntityGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    public val entitySchema: EditorInputFoldEntityGeneratedSchema,
) : BaseEntity(eid, fleet.frontend.editor.components.EditorInputFoldEntity::class, initialized),
    fleet.frontend.editor.components.EditorInputFoldEntity {

}
