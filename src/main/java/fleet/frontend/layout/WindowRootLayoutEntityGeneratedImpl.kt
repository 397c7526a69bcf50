/*
 * Exposes a window root layout entity's properties as getters that read attribute values through
 * RTget, using the attribute ids held by the schema object that created this instance.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.impl.RTget

class WindowRootLayoutEntityGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    val entitySchema: WindowRootLayoutEntityGeneratedSchema,
) : com.jetbrains.rhizomedb.impl.BaseEntity(eid, WindowRootLayoutEntity::class, initialized), WindowRootLayoutEntity {
    /**
     * The cast to a non-null type throws if RTget yields null, and mainPanel below does the same.
     */
    override val lastFocusedPanel: fleet.frontend.layout.SplitPanelEntity
        get() = RTget(this, entitySchema.lastFocusedPanelAttr) as fleet.frontend.layout.SplitPanelEntity

    override val lastFocusedTabGroup: fleet.frontend.layout.TabGroupEntity?
        get() = RTget(this, entitySchema.lastFocusedTabGroupAttr) as fleet.frontend.layout.TabGroupEntity?

    override val mainPanel: fleet.frontend.layout.SplitPanelEntity
        get() = RTget(this, entitySchema.mainPanelAttr) as fleet.frontend.layout.SplitPanelEntity
}
