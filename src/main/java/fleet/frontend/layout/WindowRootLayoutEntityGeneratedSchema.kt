/*
 * Holds the three attribute ids and, as entity factory, creates implementation instances that keep
 * this schema for their reads.
 */
package fleet.frontend.layout

class WindowRootLayoutEntityGeneratedSchema(
    val lastFocusedPanelAttr: Long,
    val lastFocusedTabGroupAttr: Long,
    val mainPanelAttr: Long
) : com.jetbrains.rhizomedb.impl.EntityFactory {
    override fun create(eid: Int, initialized: Boolean): com.jetbrains.rhizomedb.Entity {
        return fleet.frontend.layout.WindowRootLayoutEntityGeneratedImpl(eid, initialized, this)
    }
}
