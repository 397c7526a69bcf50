/*
 * Mixin for the root of a window's layout: it links to its window, keeps a transient overlay
 * order, and leaves the main panel, last focused panel and tab group to implementers.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired

import fleet.util.bifurcan.List

interface WindowRootLayoutEntity : LayoutEntity {
  companion object : Mixin<WindowRootLayoutEntity>(WindowRootLayoutEntity::class, LayoutEntity) {
    val overlayOrderAttr: Required<List<Int>> = requiredTransient("overlayOrder")
    val windowAttr: Required<WindowEntity> = requiredRef("window", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
  }

  /**
   * Focus is read from the linked window rather than stored on the layout.
   */
  override fun isFocused(): Boolean = window.focused

  val overlayOrder: List<Int> get() = getRequired(overlayOrderAttr)
  val window: WindowEntity get() = getRequired(windowAttr)
  val mainPanel: SplitPanelEntity
  val lastFocusedPanel: SplitPanelEntity
  val lastFocusedTabGroup: TabGroupEntity?
  fun allPanels(): kotlin.collections.List<SplitPanelEntity> = listOf(mainPanel)
  /**
   * Ignores toolPosition and returns the active tab group of the last focused panel.
   */
  fun ChangeScope.tabGroupForToolPosition(toolPosition: ToolPosition): TabGroupEntity = lastFocusedPanel.active
}
