/*
 * Factory for EditorContextMenu entities, where create passes the eid, the initialized flag and
 * this schema into each new implementation.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class EditorContextMenuGeneratedSchema : EntityFactory {
    public override fun create(eid: Int, initialized: Boolean): Entity =
        fleet.frontend.editor.components.EditorContextMenuGeneratedImpl(eid, initialized, this)
}
