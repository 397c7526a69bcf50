/*
 * Builds the schema for window root layout entities on the builder receiver. It records four
 * supertypes, then links each property to an attribute that is already registered. Next it
 * declares the three attributes by name with their flag sets. Last, it looks up their ids to build
 * the schema object, which serves as the entity factory.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass

public object WindowRootLayoutEntityGeneratedRegistrar : com.jetbrains.rhizomedb.impl.SchemaRegistrar {
    public override fun com.jetbrains.rhizomedb.impl.SchemaBuilder.registerSchema(): com.jetbrains.rhizomedb.impl.EntityFactory {
        RTsuperclass(this, fleet.frontend.layout.ActionOwnerEntity::class)
        RTsuperclass(this, com.jetbrains.rhizomedb.RetractableEntity::class)
        RTsuperclass(this, fleet.frontend.layout.LayoutEntity::class)
        RTsuperclass(this, fleet.frontend.layout.WindowRootLayoutEntity::class)
        // Link each property to its attribute if one is already registered
        RTfindAttribute(this, WindowRootLayoutEntity::mainPanel).also {
            // A null result means no attribute exists yet for this property, so the link step is
            // skipped.
            if (it != null) {
                RTaddPropertyToAttribute(this, it, WindowRootLayoutEntity::mainPanel)
            }
        }
        RTfindAttribute(this, WindowRootLayoutEntity::lastFocusedPanel).also {
            if (it != null) {
                RTaddPropertyToAttribute(this, it, WindowRootLayoutEntity::lastFocusedPanel)
            }
        }
        RTfindAttribute(this, WindowRootLayoutEntity::lastFocusedTabGroup).also {
            if (it != null) {
                RTaddPropertyToAttribute(this, it, WindowRootLayoutEntity::lastFocusedTabGroup)
            }
        }
        // The two non-null properties pass true as the seventh flag; the nullable
        // lastFocusedTabGroup passes false there and otherwise matches.
        RTdeclareAttribute(this, WindowRootLayoutEntity::lastFocusedPanel, "fleet.frontend.layout.WindowRootLayoutEntity/lastFocusedPanel", RTSchemaConstructor(false, true, false, false, false, false, true, false))
        RTdeclareAttribute(this, WindowRootLayoutEntity::lastFocusedTabGroup, "fleet.frontend.layout.WindowRootLayoutEntity/lastFocusedTabGroup", RTSchemaConstructor(false, true, false, false, false, false, false, false))
        RTdeclareAttribute(this, WindowRootLayoutEntity::mainPanel, "fleet.frontend.layout.WindowRootLayoutEntity/mainPanel", RTSchemaConstructor(false, true, false, false, false, false, true, false))
        // Each lookup is force-unwrapped, so a property still without an attribute after the
        // declarations above throws NullPointerException here. The ids are widened to Long for the
        // schema.
        return WindowRootLayoutEntityGeneratedSchema(
            (RTfindAttribute(this, WindowRootLayoutEntity::lastFocusedPanel))!!.toLong(),
            (RTfindAttribute(this, WindowRootLayoutEntity::lastFocusedTabGroup))!!.toLong(),
            (RTfindAttribute(this, WindowRootLayoutEntity::mainPanel))!!.toLong()
        )
    }
}
