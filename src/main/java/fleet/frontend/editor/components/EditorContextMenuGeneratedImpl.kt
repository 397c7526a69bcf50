/*
 * Concrete EditorContextMenu entity that passes its eid and initialized flag to BaseEntity, keeps
 * the schema that built it, and adds no members.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.BaseEntity

public class EditorContextMenuGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    public val entitySchema: EditorContextMenuGeneratedSchema,
) : BaseEntity(eid, fleet.frontend.editor.components.EditorContextMenu::class, initialized),
    fleet.frontend.editor.components.EditorContextMenu {

}
