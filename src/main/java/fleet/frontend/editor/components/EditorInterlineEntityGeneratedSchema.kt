/*
 * Creates each entity as an EditorInterlineEntityGeneratedImpl, passing on the entity id, the
 * initialized flag and itself.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class EditorInterlineEntityGeneratedSchema : EntityFactory {
    public override fun create(eid: Int, initialized: Boolean): Entity =
        fleet.frontend.editor.components.EditorInterlineEntityGeneratedImpl(eid, initialized, this)
}
