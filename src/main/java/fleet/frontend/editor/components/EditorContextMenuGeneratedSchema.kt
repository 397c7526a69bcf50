package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class EditorContextMenuGeneratedSchema : EntityFactory {
    /**
     * Each created entity keeps a reference to this schema instance.
     */
    public override fun create(eid0: Int, initialized: Boolean): Entity =
        fleet.frontend.editor.components.EditorContextMenuGeneratedImpl(eid0, initialized, this)
}
