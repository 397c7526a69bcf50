/*
 * Registers the schema for EditorInterlineEntity with a SchemaBuilder and returns the factory that
 * builds its entity instances.
 */
package fleet.frontend.editor.components

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

public object EditorInterlineEntityGeneratedRegistrar : SchemaRegistrar {
    public override fun SchemaBuilder.registerSchema(): EntityFactory {
        // Declares RetractableEntity and EditorInterlineEntity as supertypes in the builder before
        // handing back the factory.
        RTsuperclass(superclass = com.jetbrains.rhizomedb.RetractableEntity::class)
        RTsuperclass(superclass = fleet.frontend.editor.components.EditorInterlineEntity::class)
        return EditorInterlineEntityGeneratedSchema()
    }
}
