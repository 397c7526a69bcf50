/*
 * Tests themes: selecting one through settings, choosing the startup theme, watching the data
 * folder's themes directory, keeping a plug-in theme's content for later starts, and the
 * post-install hooks. selected reads the theme state from the running frontend's coroutine
 * context. awaitTheme suspends until that state emits the wanted id, and changes made by files or
 * commands are checked only after such a wait or a waitForNotNull poll.
 */
package fleet.frontend

import fleet.common.settings.changeLocal
import fleet.compose.theme.keys.ThemeKeys
import fleet.dock.api.LocalStorage
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ThemeId
import fleet.dock.api.current
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.frontend.actions.performAction
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.theme.PreservedThemeContentLocalStorageKey
import fleet.frontend.theme.PreservedThemeIdLocalStorageKey
import fleet.frontend.theme.ThemeSettingsInfoEntity
import fleet.frontend.theme.allThemesIds
import fleet.frontend.theme.findTheme
import fleet.frontend.theme.loadStartupNoriaTheme
import fleet.frontend.theme.markCustomizedThemesAsOldPostInstallHook
import fleet.frontend.theme.promoteIslandsLayoutPostInstallHook
import fleet.frontend.theme.registerTheme
import fleet.frontend.theme.removeTheme
import fleet.kernel.change
import fleet.kernel.plugins.contribute
import fleet.kernel.waitForNotNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * A minimal theme file with a name, a kind and one colour; in these tests the id comes from the
 * file name, as solar.json gives solar.
 */
private fun themeJson(name: String, kind: String = "light") = """{"name": "$name", "kind": "$kind", "colors": {"background": "#fdf6e3"}}"""

/**
 * The data folder's themes directory, created if it is missing; the running frontend watches it.
 */
private fun Path.themes(): Path = resolve("themes").createDirectories()

/**
 * Throws if the calling coroutine lacks the frontend's SelectedThemeState.
 */
private suspend fun selected(): SelectedThemeState = coroutineContext[SelectedThemeState]!!

/**
 * Suspends until the emitted pair's theme has the id.
 */
private suspend fun awaitTheme(id: String) = selected().theme.first { it.first.id == id }

class ThemesTest {
  @Test
  fun `set theme switches and is kept, and a theme file dropped in while running is offered and can be chosen`() {
    val data = Files.createTempDirectory("frontend")
    frontendTest(data) {
      assertEquals(ThemeId("dark"), selected().current)
      TestConsole().run("set theme light")
      awaitTheme("light")
      data.themes().resolve("solar.json").writeText(themeJson("Solar"))
      // A dropped file is picked up while running and offered under its display name.
      assertEquals("Solar", waitForNotNull { ThemeSettingsInfoEntity.singleOrNull()?.themes?.get(ThemeId("solar")) })
      TestConsole().run("set theme solar")
      awaitTheme("solar")
    }
    frontendTest(data) { assertEquals(ThemeId("solar"), selected().current) }
  }

  @Test
  fun `the startup theme is the registered one, else the editable file, else the preserved content, else dark`() = frontendTest {
    val dir = Files.createTempDirectory("themes")
    val storage = LocalStorage(dir.resolve("storage.json"))
    val defaults = DefaultThemeEntity.single().defaultTheme
    // Runs the startup loader against this test's own folder and storage, and returns the loaded
    // theme's name with the id left in the state.
    fun start(id: String): Pair<String?, ThemeId> {
      val state = SelectedThemeState(ThemeId(id))
      return loadStartupNoriaTheme(storage, dir, state, defaults).getOrNull(ThemeKeys.themeName) to state.current
    }
    dir.resolve("mine.json").writeText(themeJson("Mine"))
    dir.resolve("bad.json").writeText("""{"name": "Bad",""")
    // A registered id wins; a missing id is then read from a file of that name in the folder.
    assertEquals("Light" to ThemeId("light"), start("light"))
    assertEquals("Mine" to ThemeId("mine"), start("mine"))
    storage.putString(PreservedThemeIdLocalStorageKey, "kept")
    storage.putString(PreservedThemeContentLocalStorageKey, themeJson("Kept"))
    // With no registered theme and no file, the preserved content is used when the preserved id
    // matches.
    assertEquals("Kept" to ThemeId("kept"), start("kept"))
    // The preserved entry belongs to another theme: both keys go.
    assertEquals("Dark" to ThemeId("dark"), start("other"))
    assertEquals(null, storage.getString(PreservedThemeIdLocalStorageKey))
    assertEquals(null, storage.getString(PreservedThemeContentLocalStorageKey))
    // A theme file that does not parse falls back to Dark.
    assertEquals("Dark" to ThemeId("dark"), start("bad"))
  }

  @Test
  fun `the themes watcher skips non-JSON files and sync-with-os, and a broken selected file is not switched to`() {
    val data = Files.createTempDirectory("frontend")
    data.resolve("settings.json").writeText("""{"theme": "bad"}""")
    data.themes().apply {
      resolve("bad.json").writeText("""{"name": "Bad",""")
      resolve("notes.txt").writeText(themeJson("Notes"))
      resolve("sync-with-os.json").writeText(themeJson("Sync"))
      resolve("zz.json").writeText(themeJson("Zz"))
    }
    frontendTest(data) {
      // The settings list comes a second after the themes are registered; it offers only themes that parse.
      val offered = waitForNotNull { ThemeSettingsInfoEntity.singleOrNull()?.themes?.takeIf { ThemeId("zz") in it } }
      assertEquals(setOf("dark", "light", "zz"), offered.keys.map { it.id }.toSet())
      // bad is registered yet not offered, notes.txt is never read, and sync-with-os is skipped.
      // The broken selected theme leaves dark in place.
      assertEquals(setOf("bad", "dark", "light", "zz"), allThemesIds().map { it.id }.toSet())
      assertEquals(ThemeId("dark"), selected().current)
    }
  }

  @Test
  fun `a plug-in theme's content is preserved, so the next start loads and shows it without the plug-in`() {
    val data = Files.createTempDirectory("frontend")
    frontendTest(data) {
      frontendPluginScope().contribute { registerTheme(ThemeId("ocean")) }
      TestConsole().run("set theme ocean")
      awaitTheme("ocean")
      val global = coroutineContext[LocalStorage]!!.global
      // Polls every 50 ms until the selected plug-in theme's id is written to global storage.
      while (global.getString(PreservedThemeIdLocalStorageKey) == null) delay(50)
      assertEquals("ocean", global.getString(PreservedThemeIdLocalStorageKey))
      assertTrue("Ocean" in global.getString(PreservedThemeContentLocalStorageKey)!!)
    }
    frontendTest(data) {
      // On restart nothing registers ocean, yet it stays selected and the console shows it by the
      // name in its preserved content.
      assertEquals(null, findTheme(ThemeId("ocean")))
      assertEquals(ThemeId("ocean"), selected().current)
      val console = TestConsole().apply { window.run() }
      assertTrue("theme: ocean (Ocean)" in console.output.toString())
    }
  }

  @Test
  fun `a theme file deleted and written again at once is registered again`() {
    val data = Files.createTempDirectory("frontend")
    val ids = (1..5).map { "t$it" }
    frontendTest(data) {
      suspend fun offered() = waitForNotNull { ThemeSettingsInfoEntity.singleOrNull()?.themes?.takeIf { it.keys.map { id -> id.id }.containsAll(ids) } }
      ids.forEach { data.themes().resolve("$it.json").writeText(themeJson(it)) }
      offered()
      // Each file is deleted and rewritten at once, which old watchers may see only as deletes.
      ids.forEach { data.themes().resolve("$it.json").apply { deleteExisting(); writeText(themeJson("$it again")) } }
      // The old watchers see the deletes within this time.
      delay(1500)
      offered()
      assertTrue(ids.all { findTheme(ThemeId(it)) != null })
    }
  }

  @Test
  fun `post-install hooks mark customized themes old and promote the default theme of the current kind once`() {
    val data = Files.createTempDirectory("frontend")
    val themes = data.themes()
    frontendTest(data) {
      assertTrue(performAction("theme.installEditableCopy", emptyMap()))
      awaitTheme("dark-edited")
      themes.resolve("light-edited.json").writeText(themeJson("Mine"))
      themes.resolve("light-edited-old.json").writeText(themeJson("Older"))
      themes.resolve("gone-edited.json").writeText(themeJson("Gone"))
      waitForNotNull { findTheme(ThemeId("light-edited"))?.let { findTheme(ThemeId("gone-edited")) } }
      change { removeTheme(ThemeId("gone-edited")) }
      // dark-edited is renamed to its -old file with "(Old)" in its name. light-edited already has
      // an -old file and gone-edited is not loaded, so both are left alone.
      markCustomizedThemesAsOldPostInstallHook()
      assertFalse(themes.resolve("dark-edited.json").exists())
      assertTrue("\"Dark (Old)\"" in themes.resolve("dark-edited-old.json").readText())
      // The target exists, or the theme isn't loaded: both stay.
      assertTrue(themes.resolve("light-edited.json").exists() && themes.resolve("gone-edited.json").exists())
      assertTrue("Older" in themes.resolve("light-edited-old.json").readText())

      changeLocal(FleetFrontendSettingsKeys.theme, "light-edited")
      // The first run switches an edited light theme to the default light theme. The second run
      // keeps light-edited, so the promotion happens only once.
      promoteIslandsLayoutPostInstallHook()
      assertEquals("light", queryFrontendSettings(FleetFrontendSettingsKeys.theme))
      changeLocal(FleetFrontendSettingsKeys.theme, "light-edited")
      promoteIslandsLayoutPostInstallHook()
      assertEquals("light-edited", queryFrontendSettings(FleetFrontendSettingsKeys.theme))
    }
  }
}
