/*
 * Tests navigation in a started frontend: files opened by console commands or by navigate with
 * ShowOpts flags, and a note view type whose views record what they navigate to in moved and what
 * they close in closed. A test registers the view type in the database, navigates to view
 * locations, then checks tab names, the active and preview tabs, the splits and both lists.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.getOptional
import fleet.common.document.EditorEntity
import fleet.frontend.layout.*
import fleet.frontend.navigation.*
import fleet.kernel.change
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.builtins.serializer
import noria.model.ThemeKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Caret offset of the editor in the tab at index. The casts fail unless that tab is realised with
 * an editor view, and single throws unless the editor has exactly one caret.
 */
internal fun TabGroupEntity.caret(index: Int) =
  ((tabs[index].content as TabContent.Realized).viewEntity.getOptional(ViewEntity.userEntityAttr) as EditorEntity)
    .model.editor.multiCaret.carets.single().offset

class NavigationTest {
  /**
   * Targets that a note view's navigator moved to, in order. A target ending in "!" is never
   * added, because the check before the append throws.
   */
  private val moved = ArrayList<String>()
  private val closed = ArrayList<String>()

  /** Notes: a view per text, which navigates to any text that starts with its own ("!" at the end fails). */
  private fun noteType(id: ViewTypeId<String>, tool: Boolean) = buildViewType(id, String.serializer(), frontendPluginScope()) {
    icon = ThemeKey("note-icon")
    if (tool) {
      // Tool notes get a default tool position and an empty default location; ordinary notes get
      // neither.
      defaultPosition = ToolPosition.LeftPanelBottom
      defaultLocation { "" }
    }
    // Opening "none" yields no view, so navigate returns null for that location.
    Open { text ->
      if (text == "none") null
      else View.WithoutEntity { _ ->
        header { ViewHeader("note $text", null) }
        // Only non-tool notes get a closable policy, and its callback records the note's text in
        // closed.
        if (!tool) closingPolicy { ViewClosingPolicy(true) { closed += text } }
        // Returning null declines the target, so navigation opens another view. Otherwise the
        // returned action runs: view "a" takes "ab" and records it, but for "a!" the check throws
        // first.
        navigation { to -> if (!to.startsWith(text)) null else { -> check(!to.endsWith("!")); moved += to } }
        ViewContent { it.append(text) }
      }
    }
  }

  @Test
  fun `open shows a file in a tab of the focused group, or its tab again`() {
    val a = textFile("alpha\nbeta\n", "a.txt")
    val b = textFile("gamma\n", "b.txt")
    frontendTest {
      val console = TestConsole()
      // Each file gets its own tab in the focused main group, and the last one opened becomes
      // active.
      console.run("open $a", "open $b")
      val group = window().mainPanel.active
      assertEquals(listOf("a.txt", "b.txt"), group.names)
      assertEquals(group.tabs[1], group.active)
      // Opening a file that is already open reactivates its tab instead of adding one, and the
      // trailing number puts the caret at offset 3.
      console.run("open $a 3")
      assertEquals(listOf("a.txt", "b.txt"), group.names)
      assertEquals(group.tabs[0], group.active)
      assertEquals(3L, group.caret(0))
      // A failing open does not throw; run returns the command's message instead.
      assertEquals("cannot open /no/such.txt", console.run("open /no/such.txt"))
    }
  }

  @Test
  fun `preview tabs follow the setting, reopenExistingTab opens another tab, openInSplit uses the other split`() {
    val (a, b, c) = listOf("a", "b", "c").map { textFile(it, "$it.txt") }
    frontendTest {
      val group = window().mainPanel.active
      val preview = ShowOpts(preferPreviewTab = true)
      navigate(a.toFileAddress(), null, preview)
      navigate(b.toFileAddress(), null, preview)
      // The second preview navigation reuses the preview tab, so a.txt is replaced rather than
      // kept.
      assertEquals(listOf("b.txt"), group.names)
      assertEquals(group.active, group.preview)
      // A plain open of the preview tab keeps it.
      navigate(b.toFileAddress(), null, ShowOpts())
      assertNull(group.preview)
      TestConsole().run("set editor.previewTab false")
      // With editor.previewTab off, a preview request opens an ordinary tab and sets no preview.
      navigate(c.toFileAddress(), null, preview)
      assertEquals(listOf("b.txt", "c.txt"), group.names)
      assertNull(group.preview)
      navigate(c.toFileAddress(), null, ShowOpts(reopenExistingTab = true))
      assertEquals(listOf("b.txt", "c.txt", "c.txt"), group.names)
      navigate(a.toFileAddress(), null, ShowOpts(openInSplit = true))
      navigate(b.toFileAddress(), null, ShowOpts(openInSplit = true))
      val splits = window().mainPanel.splits
      // The first split still holds the group's three tabs, and both openInSplit calls land in the
      // same second split.
      assertEquals(listOf(group.names, listOf("a.txt", "b.txt")), splits.map { (it as TabGroupEntity).names })
    }
  }

  @Test
  fun `view types build views that navigation finds, converts, navigates and places by tool position`() = frontendTest {
    val id = ViewTypeId<String>("note")
    change { registerViewType(id, noteType(id, false)) }
    val a = ViewLocation(id, "a")
    val params = a.toNavigationParameters()!!
    assertEquals(id, params.viewTypeId<String>())
    assertEquals(a, params.toViewLocation<String>())

    @Suppress("UNCHECKED_CAST")
    val view = navigate(a, ShowOpts()) as ViewEntity<String>
    assertEquals(a, view.currentLocation())
    assertEquals(a, view.persistentLocation())
    assertEquals(ThemeKey<String>("note-icon"), view.icon())
    val group = window().mainPanel.active
    val tab = group.tabs.single()
    assertEquals("note a", tab.displayName())
    assertTrue(tab.viewClosingPolicy().closeable)
    assertEquals(tab, group.findExistingTab(a)?.first)
    assertNull(group.findExistingTab(ViewLocation(id, "b")))

    // The open view takes what it can navigate to; a failing navigator still shows its tab.
    navigate(ViewLocation(id, "b"), ShowOpts())
    // View a accepts "a!" but its navigator throws; a's tab is still made active and moved gets
    // nothing.
    navigate(ViewLocation(id, "a!"), ShowOpts())
    assertEquals(tab, group.active)
    navigate(ViewLocation(id, "ab"), ShowOpts())
    assertEquals(listOf("note a", "note b"), group.names)
    assertEquals(listOf("ab"), moved)
    assertNull(navigate(ViewLocation(id, "none"), ShowOpts()))
    assertNull(createView<String, Unit>(ViewLocation(ViewTypeId<String>("unknown"), "x")))
    // Closing a tab runs its view's closing policy.
    change { group.tabs[1].delete() }
    // Only note b was closed, so its policy callback ran once.
    assertEquals(listOf("b"), closed)

    val toolId = ViewTypeId<String>("tool")
    change { registerViewType(toolId, noteType(toolId, true)) }
    assertTrue(navigate(ViewLocation(toolId, "t"), ShowOpts())!!.isTool)
    assertEquals(listOf("note t"), window().leftPanel.active.names)
    assertTrue(window().leftPanel.visible)
  }
}
