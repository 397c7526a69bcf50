/*
 * Registers the EditorContextMenu entity type. As an extension on SchemaBuilder, it records five
 * supertypes through RTsuperclass, including EditorContextMenu itself, then returns the factory
 * that creates its entities.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

public object EditorContextMenuGeneratedRegistrar : SchemaRegistrar {
    public override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(superclass = fleet.common.document.DocumentComponentEntity::class)
        RTsuperclass(superclass = fleet.frontend.editor.EditorComponentEntity::class)
        RTsuperclass(superclass = fleet.frontend.layout.ActionOwnerEntity::class)
        RTsuperclass(superclass = fleet.frontend.editor.components.EditorPopupEntity::class)
        RTsuperclass(superclass =
                fleet.frontend.editor.components.EditorContextMenu::class)
        // Each registration call builds a new factory.
        return EditorContextMenuGeneratedSchema()
    }
}
