/*
 * Registers the EditorInputFoldEntity type. It records RetractableEntity and the interface itself
 * as supertypes, then returns a new factory for its entities.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

public object EditorInputFoldEntityGeneratedRegistrar : SchemaRegistrar {
    public override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(superclass = com.jetbrains.rhizomedb.RetractableEntity::class)
        RTsuperclass(superclass = fleet.frontend.editor.components.EditorInputFoldEntity::class)
        return EditorInputFoldEntityGeneratedSchema()
    }
}
