/*
 * Tests frontend settings: every key's default, console set commands with their error messages,
 * storage in settings.json across a restart, and defaults that depend on the OS. It also checks
 * that the islands layout provider passes values into composition locals, and that renderer and
 * plug-in entities are found by class or by id.
 */
package fleet.frontend

import andel.lines.GutterWidget
import andel.lines.Inlay
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.settings.SettingsKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.util.Os
import noria.NoriaContext
import noria.ui.components.IslandsLayoutLocals
import noria.ui.components.MenuItemsStyle
import noria.ui.components.SplitterStyle
import noria.ui.components.TabsStyle
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * Calls every public no-argument method of FleetFrontendSettingsKeys whose declared return type is
 * exactly SettingsKey, so property getters qualify. A member declared with a subtype of
 * SettingsKey would not be collected.
 */
private fun allKeys(): List<SettingsKey<*>> =
  FleetFrontendSettingsKeys.javaClass.methods.filter { it.parameterCount == 0 && it.returnType == SettingsKey::class.java }
    .map { it.invoke(FleetFrontendSettingsKeys) as SettingsKey<*> }

class SettingsTest {
  @Test
  fun `every key reads its default, set changes it by its stored name and a restart reads it back`() {
    val data = Files.createTempDirectory("frontend")
    frontendTest(data) {
      // The key's stored name is the assertion message, so a failure names the key.
      for (key in allKeys()) assertEquals(key.defaultValue, queryFrontendSettings(key), key.key)
      val console = TestConsole()
      // A successful set returns no message; a value with spaces is taken whole, and
      // collaboration.displayName is the stored name of the userName key.
      assertEquals(null, console.run("set zoomLevel 1.5", "set files.keyboardNavigation Open", "set collaboration.displayName Ann Lee"))
      assertEquals("not a value of zoomLevel: big", console.run("set zoomLevel big"))
      assertEquals("unknown setting: zoom", console.run("set zoom 2"))
      assertEquals(FilesKeyboardNavigation.Open, queryFrontendSettings(FleetFrontendSettingsKeys.filesKeyboardNavigation))
    }
    // Quitting writes the changed zoom level into the data folder's settings.json.
    assertTrue("\"zoomLevel\": 1.5" in data.resolve("settings.json").readText())
    frontendTest(data) {
      assertEquals(1.5f, queryFrontendSettings(FleetFrontendSettingsKeys.zoomLevel))
      assertEquals("Ann Lee", queryFrontendSettings(FleetFrontendSettingsKeys.userName))
    }
  }

  @Test
  fun `platform defaults come from the OS, lazy ones on first read, and the mac-only key stays default elsewhere`() = frontendTest {
    val mac = Os.INSTANCE.isMac()
    val beep = FleetFrontendSettingsKeys.beepOnUnhandledInput.defaultValue
    // The beep default depends on the OS: two chords on macOS, Never elsewhere.
    if (mac) assertEquals(2, (beep as UnhandledInputBeepConfiguration.Complex).chords.size)
    else assertEquals(UnhandledInputBeepConfiguration.Never, beep)
    assertEquals(mac || Os.INSTANCE.isWindows(), FleetFrontendSettingsKeys.useSystemFileDialog.defaultValue)
    // These defaults depend on the OS: the system file dialog on macOS or Windows, the empty
    // workspace everywhere but Windows.
    assertEquals(!Os.INSTANCE.isWindows(), FleetFrontendSettingsKeys.showEmptyWorkspaceOnLastClosedWindow.defaultValue)
    TestConsole().run("set warn.before.quitting true")
    // warn.before.quitting reads back true only on macOS; elsewhere it stays at its default of
    // false.
    assertEquals(mac, queryFrontendSettings(FleetFrontendSettingsKeys.safeQuitting))
  }

  @Test
  fun `the islands layout provider hands each key's value to its local, inside its content only`() {
    var seen = listOf<Any>()
    NoriaContext().islandsLayoutCompositionLocalSettingsProvider {
      IslandsLayoutLocals.run {
        seen = listOf(localIsIslandsEnabled.current, localSplitterStyle.current, localTabsStyle.current, localMenuItemsStyle.current, useRoundedSelection.current)
      }
    }
    // Inside the provider's content the locals hold the island values.
    assertEquals(listOf<Any>(true, SplitterStyle.Highlight, TabsStyle.NewDynamic, MenuItemsStyle.Round, true), seen)
    // Outside that content the splitter style local falls back to Full.
    assertEquals(SplitterStyle.Full, IslandsLayoutLocals.localSplitterStyle.current)
  }

  @Test
  fun `plug-in renderers are found by class, one per class, and plug-in entities by id`() = frontendTest {
    class Widget : GutterWidget
    class Hint : Inlay
    val rendered = ArrayList<String>()
    change {
      GutterWidgetRendererEntity.new {
        it[GutterWidgetRendererEntity.kClassAttr] = Widget::class
        it[GutterWidgetRendererEntity.rendererAttr] = { _, line, _ -> rendered += "widget at $line" }
      }
      InlayRendererEntity.new {
        it[InlayRendererEntity.kClassAttr] = Hint::class
        it[InlayRendererEntity.rendererAttr] = { rendered += "inlay" }
      }
      FrontendResolvedPluginsConfigEntity.new { it[FrontendResolvedPluginsConfigEntity.resolvedPluginsConfigAttr] = ResolvedPluginsConfig(mapOf("p" to "1.0")) }
      PluginFinishedLoadingEntity.new { it[PluginFinishedLoadingEntity.IdAttr] = "p" }
    }
    entity(GutterWidgetRendererEntity.kClassAttr, Widget::class)!!.renderer(NoriaContext(), Widget(), 4, object : fleet.util.openmap.BoundedOpenMap<noria.ui.components.editor.EditorData, Any> {})
    assertEquals(listOf("widget at 4"), rendered)
    // The inlay renderer is keyed by Hint, so looking it up by Widget finds nothing.
    assertEquals(null, entity(InlayRendererEntity.kClassAttr, Widget::class))
    // A second inlay renderer for the same class makes the change throw, and the count below stays
    // at one.
    assertFailsWith<Throwable> {
      change { InlayRendererEntity.new { it[InlayRendererEntity.kClassAttr] = Hint::class; it[InlayRendererEntity.rendererAttr] = {} } }
    }
    assertEquals(1, InlayRendererEntity.all().size)
    assertEquals("1.0", FrontendResolvedPluginsConfigEntity.single().resolvedPluginsConfig.plugins["p"])
    assertEquals(1, entities(PluginFinishedLoadingEntity.IdAttr, "p").size)
  }
}
