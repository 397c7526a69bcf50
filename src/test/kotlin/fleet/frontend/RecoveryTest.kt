/*
 * Tests how the window layout is stored and recovered. Most tests call frontendTest twice on one
 * data folder: the first run changes the layout and quits, which stores it, and the second run
 * checks what was restored. Other tests write older layout shapes, or an unparsable one, straight
 * into local-storage.json under the matching key. They then check how each is migrated, or that a
 * fresh window opens and the stored text is left as it was.
 */
package fleet.frontend

import fleet.api.FileAddress
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.frontend.layout.*
import fleet.frontend.layout.recovery.*
import fleet.frontend.navigation.*
import fleet.kernel.change
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.AiChatLocation
import fleet.navigation.frontend.api.TerminalLocation
import fleet.navigation.frontend.api.aiChatViewType
import fleet.navigation.frontend.api.terminalViewTypeId
import fleet.navigation.frontend.api.workspaceTreeViewTypeId
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import noria.windowManagement.api.Size
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RecoveryTest {
  /**
   * A new data folder whose local-storage.json holds value under key, so the next start reads it
   * as the stored layout.
   */
  private fun stored(key: LocalStorageKey, value: String): Path =
    Files.createTempDirectory("frontend").also { LocalStorage(it.resolve("local-storage.json")).putString(key, value) }

  /**
   * Wraps value as a LayoutInfo18 entry: the type tag plus the value encoded as a JSON element.
   */
  private inline fun <reified T> info(value: T, type: String = "") = LayoutInfo18(type, Json.encodeToJsonElement(value))

  private fun air() = lastFocusedWindow().layout() as AirWindowLayoutEntity

  /**
   * True when the group's active tab has realised content; the cast assumes the active child is a
   * tab.
   */
  private val TabGroupEntity.realized get() = (active as TabEntity).content is TabContent.Realized

  @Test
  fun `quit stores every window and the next start restores it with the active tabs realised`() {
    val data = Files.createTempDirectory("frontend")
    val a = textFile("alpha", "a.txt")
    val b = textFile("beta", "b.txt")
    // a.txt and b.txt open at start. b then goes to a new split, a goes to the right panel, and
    // the first main tab is pinned before quitting.
    frontendTest(data, listOf(a, b)) {
      val w = window()
      navigate(b.toFileAddress(), null, ShowOpts(openInSplit = true))
      navigate(a.toFileAddress(), null, ShowOpts(tabGroup = w.rightPanel.active))
      change {
        show(w.mainPanel.active.tabs[0], ShowOpts(pin = true))
        w.rightPanel[SplitPanelEntity.lengthAttr] = 300f
        lastFocusedWindow().windowPosition[WindowPosition.maximizedAttr] = true
      }
    }
    // After restart the pinned first tab is still active and pinned. The right panel keeps its
    // width and visibility, the window stays maximised, and every active tab is realised.
    frontendTest(data) {
      val w = window()
      val (first, second) = w.mainPanel.splits.map { it as TabGroupEntity }
      assertEquals(listOf("a.txt", "b.txt"), first.names)
      assertEquals(first.tabs[0], first.active)
      assertEquals(listOf(true, false), first.tabs.map { it.isPinned })
      assertEquals(listOf("b.txt"), second.names)
      assertEquals(listOf("a.txt"), w.rightPanel.active.names)
      assertTrue(w.rightPanel.visible && !w.leftPanel.visible)
      assertEquals(300f, w.rightPanel.length)
      assertTrue(lastFocusedWindow().windowPosition.maximized)
      assertTrue(first.realized && second.realized && w.rightPanel.active.realized)
    }
  }

  @Test
  fun `the Air window starts with a chat and a hidden context panel, shows both and is restored`() {
    val data = Files.createTempDirectory("frontend")
    val a = textFile("alpha", "a.txt")
    // The Air window begins with one unrealised chat thunk in the conversation panel and a hidden
    // context panel.
    frontendTest(data, air = true) {
      val w = air()
      val thunk = w.conversationPanel.children.single() as NavigationThunkLayoutEntity
      assertEquals(aiChatViewType, thunk.params.viewTypeId<AiChatLocation>())
      assertFalse(w.contextPanel.visible)
      change { show(w.conversationPanel, ShowOpts(focus = true)) }
      assertEquals(AirWindowLayoutState.ConversationAndContext, w.layoutState)
      assertEquals(AirWindowFocusPlace.ConversationPanel, w.focusPlace)
      // Opening a file with focus shows the context panel and moves the focus place there.
      navigate(a.toFileAddress(), null, ShowOpts(focus = true))
      assertTrue(w.contextPanel.visible)
      assertEquals(AirWindowFocusPlace.ContextPanel, w.focusPlace)
      assertEquals(w.contextPanel.active, change { with(w) { tabGroupForToolPosition(ToolPosition.LeftPanelTop) } })
      // Only the topmost dialog is visible.
      val (under, top) = listOf(w.openDialog(), w.openDialog())
      assertTrue(w.isChildVisible(top) && !w.isChildVisible(under))
      change { under.delete(); top.delete() }
      change { lastFocusedWindow().windowPosition[WindowPosition.sizeAttr] = Size(900f, 700f) }
    }
    // On restart the context panel, its tab and the window size return, while the chat stays an
    // unrealised thunk.
    frontendTest(data, air = true) {
      val w = air()
      assertTrue(w.contextPanel.visible)
      assertEquals(listOf("a.txt"), w.contextPanel.active.names)
      assertTrue(w.conversationPanel.children.single() is NavigationThunkLayoutEntity)
      assertEquals(Size(900f, 700f), lastFocusedWindow().windowPosition.size)
    }
  }

  @Test
  fun `layouts stored in the older shapes are migrated, terminal entries too`() {
    val a = textFile("alpha", "a.txt")
    // An editor entry in the version 18 shape with its caret at offset 2.
    val editor = info(EditorLayoutEntityData18(a.toFileAddress(), caretOffsets = listOf(2L)), "fleet.frontend.editor.EditorLayoutEntity")
    // The entry of type "other" with an empty object does not come back; only a.txt is restored.
    val group18 = TabGroupEntityData18(active = 0, children = listOf(editor, LayoutInfo18("other", JsonObject(emptyMap()))))
    // The rectangle's width and height become the window size, and verticalSplit becomes a
    // vertical main panel.
    val window18 = WindowEntityData18(PRect(0f, 0f, 800f, 600f), verticalSplit = true, tabGroups = listOf(info(group18)))
    frontendTest(stored(LayoutRecovery.localStorageKey18, Json.encodeToString(listOf(info(window18))))) {
      val main = window().mainPanel
      assertEquals(SplitLayout.Vertical, main.splitLayout)
      assertEquals(listOf("a.txt"), main.active.names)
      assertEquals(2L, main.active.caret(0))
      assertEquals(Size(800f, 600f), lastFocusedWindow().windowPosition.size)
    }

    // Version 29: the default views' tabs are pinned and lead; a terminal entry becomes a terminal view.
    val terminal = NavigationParameters {
      set(NavigationParameterKey("TerminalWorkingDirectory", FileAddress.serializer()), a.parent.toFileAddress())
      set(NavigationThunkParameters.displayName, "Terminal")
    }
    val tree = ViewLocation(workspaceTreeViewTypeId, Unit).toNavigationParameters(Unit.serializer())
      .update { set(NavigationThunkParameters.displayName, "Files") }
    // The left panel's group holds the terminal entry first and the Files tree second, with the
    // terminal active.
    val left = SplitPanelEntityData(true, firstChild = TabGroupEntityData(children = listOf(terminal, tree), active = 0))
    val window29 = WindowEntityData(PRect(0f, 0f, 800f, 600f), panels = listOf(left, SplitPanelEntityData(true, firstChild = TabGroupEntityData())))
    frontendTest(stored(LayoutRecovery.localStorageKey29, Json.encodeToString(listOf(window29)))) {
      val group = window().leftPanel.active
      // After migration the tree leads and is pinned, and the terminal, now at index 1, stays
      // active as a loading terminal thunk.
      assertEquals(listOf("Files", "Terminal"), group.names)
      assertEquals(listOf(true, false), group.tabs.map { it.isPinned })
      assertEquals(group.tabs[1], group.active)
      val thunk = (group.tabs[1].content as TabContent.Loading).thunk
      assertEquals(terminalViewTypeId, thunk.params.viewTypeId<TerminalLocation>())
    }
  }

  @Test
  fun `a layout that fails to parse opens a fresh window, and an empty layout is never stored`() {
    for (air in listOf(false, true)) {
      val key = if (air) LocalStorageKey("air-layout-recovery", "1") else LayoutRecovery.localStorageKey44
      // The rect field holds a number, so the stored layout fails to parse.
      val data = stored(key, "[{\"rect\": 5}]")
      frontendTest(data, air = air) {
        assertEquals(1, WindowEntity.all().size)
        assertTrue(lastFocusedWindow().layout().mainPanel.active.tabs.isEmpty())
        // Every window is deleted before quitting, so the layout left to store is empty.
        change { WindowEntity.all().forEach { it.delete() } }
      }
      // The unparsable text survives unchanged, so the empty layout was not written over it.
      assertEquals("[{\"rect\": 5}]", LocalStorage(data.resolve("local-storage.json")).getString(key))
    }
  }
}
