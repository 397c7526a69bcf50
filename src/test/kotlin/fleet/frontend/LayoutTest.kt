package fleet.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.getOptional
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.frontend.layout.*
import fleet.frontend.navigation.*
import fleet.kernel.change
import fleet.util.bifurcan.List
import kotlinx.coroutines.Job
import noria.windowManagement.api.Size
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

internal fun window() = lastFocusedWindow().layout() as FleetWindowLayoutEntity

internal val TabGroupEntity.names get() = tabs.map { it.displayName() }

/** A tab still loading, named [name] by its stored header. */
internal fun ChangeScope.thunkTab(name: String): TabEntity =
  createNavigationThunkTab(NavigationParameters { set(NavigationThunkParameters.displayName, name) }, false, Job())

internal suspend fun TabGroupEntity.add(vararg names: String, opts: ShowOpts = ShowOpts()) =
  change { names.map { thunkTab(it).also { tab -> addTab(this, tab, opts) } } }

/** A modal dialog over the window's overlays. */
internal suspend fun WindowRootLayoutEntity.openDialog(): DialogEntity = change {
  new(DialogEntity) {
    it[DialogEntity.FocusPolicyAttr] = DialogFocusPolicy.MODAL
    it[LayoutEntity.parentAttr] = this@openDialog
  }.also { this@openDialog[WindowRootLayoutEntity.overlayOrderAttr] = List(overlayOrder + it.eid) }
}

class LayoutTest {
  @Test
  fun `the window shows and focuses panels, gives focus to a modal dialog and finds tool groups`() =
    frontendTest(files = listOf(textFile("a", "a.txt"), textFile("b", "b.txt"))) {
    // The console shows the window as main starts it, and the window holds the focus.
    TestConsole().window.run()
    val w = window()
    val main = w.mainPanel.active
    assertTrue(w.mainPanel.isFocused() && main.isFocused())
    // Closing the focused group's active tab moves the focus counter to the next one.
    val (a, b) = main.tabs
    val counter = a.getOptional(LayoutEntity.focusCounterAttr)!!
    change { b.delete() }
    assertTrue(a.getOptional(LayoutEntity.focusCounterAttr)!! > counter)

    // The topmost modal dialog takes focus until it is gone.
    val dialog = w.openDialog()
    assertEquals(dialog, w.focusedChild)
    assertTrue(dialog.isFocused() && !w.mainPanel.isFocused() && !main.isFocused())
    assertTrue(w.isChildVisible(dialog))
    // Under another dialog it is not visible.
    val over = w.openDialog()
    assertFalse(w.isChildVisible(dialog))
    change { over.delete() }
    change { dialog.delete() }
    assertTrue(main.isFocused())
    assertTrue(w.overlayOrder.isEmpty())

    assertEquals(Size(1280f, 800f), lastFocusedWindow().windowPosition.size)
    change { show(w.bottomPanel.active, ShowOpts(focus = true)) }
    assertTrue(w.bottomPanel.visible && w.isChildVisible(w.bottomPanel))
    assertEquals(w.bottomPanel.active, w.lastFocusedTabGroup)
    assertEquals(WindowPanel.Bottom, w.bottomPanel.active.windowPanel())
    assertTrue(w.bottomPanel.active.isInPanel(WindowPanel.Bottom))
    change { show(w.header, ShowOpts(focus = true)) }
    assertNull(w.lastFocusedTabGroup)

    // A side panel's one group serves while empty; a split opens once it has tabs.
    val top = change { with(w) { tabGroupForToolPosition(ToolPosition.RightPanelTop) } }
    assertEquals(w.rightPanel.active, top)
    top.add("t")
    val bottom = change { with(w) { tabGroupForToolPosition(ToolPosition.RightPanelBottom) } }
    assertEquals(listOf(top, bottom), w.rightPanel.splits)
    assertEquals(top, change { with(w) { tabGroupForToolPosition(ToolPosition.RightPanelTop) } })
  }

  @Test
  fun `tab groups keep history and order, replace in place and pick the next active on close`() = frontendTest {
    val group = window().mainPanel.active
    val (a, b, c) = group.add("a", "b", "c")
    change { show(a, ShowOpts()) }
    assertEquals(listOf(b, c, a).map { it.eid }, group.history)
    assertEquals(listOf("a", "b", "c"), group.names)

    // The new tab takes the old one's slot, active state and preview.
    change { group[TabGroupEntity.PreviewAttr] = a }
    val d = change { thunkTab("d").also { group.replaceChild(this, a, it, false) } }
    assertEquals(listOf("d", "b", "c"), group.names)
    assertEquals(d, group.active)
    assertEquals(d, group.preview)
    assertEquals(listOf(b, c, d).map { it.eid }, group.history)

    // History wins over the neighbours: c, not b to the right.
    change { d.delete() }
    assertEquals(c, group.active)
    assertNull(group.preview)
  }

  @Test
  fun `without history the left then the right neighbour is next, and empty splits and panels close`() = frontendTest {
    val w = window()
    val left = w.leftPanel.active
    val (x, y, z) = left.add("x", "y", "z", opts = ShowOpts(activate = false))
    change { show(y, ShowOpts()) }
    assertTrue(w.leftPanel.visible)
    change { y.delete() }
    assertEquals(x, left.active)
    change { x.delete() }
    assertEquals(z, left.active)
    change { z.delete() }
    assertFalse(w.leftPanel.visible)

    // An emptied second split closes, unless closeEmptySplit is off; the main panel stays.
    val second = change { openNewSplit(w.mainPanel, SplitLayout.Vertical) }
    val (t) = second.add("t")
    change { t.delete() }
    assertEquals(1, w.mainPanel.splits.size)
    TestConsole().run("set closeEmptySplit false")
    val third = change { openNewSplit(w.mainPanel, SplitLayout.Vertical) }
    val (u) = third.add("u")
    change { u.delete() }
    assertEquals(2, w.mainPanel.splits.size)
    assertTrue(w.mainPanel.visible)
  }
}
