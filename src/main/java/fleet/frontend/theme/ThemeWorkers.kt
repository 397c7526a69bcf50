package fleet.frontend.theme

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.WatchApi
import fleet.api.WatchEvent
import fleet.api.WatchEventKind
import fleet.api.watch
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.dock.api.LocalStorage
import fleet.dock.api.ThemeId
import fleet.dock.api.current
import fleet.dock.api.putString
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.actions.ActionsScope
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.themes.BUNDLED_THEMES
import fleet.themes.DefaultTheme
import fleet.themes.FleetTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.themes.canBeParsed
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import noria.model.buildAction
import kotlin.coroutines.coroutineContext
import kotlin.io.path.createDirectories

private val logger by lazy { logger<FleetThemeEntity>() }

/** Loads a plug-in's theme from its resources, themes/<id>.json. */
class RegisterThemeLoader(val id: ThemeId, val plugin: ContributionScope) : () -> String {
  override fun invoke(): String =
    plugin.javaClass.classLoader.getResource("themes/${id.id}.json")?.readText()
    ?: error("Plug-in ${plugin.contributorScope.name} has no theme ${id.id}")
}

internal val registerDefaultThemeContribution: ContributionScope.() -> Unit = {
  for (bundled in BUNDLED_THEMES) {
    theme(bundled.id, false) { bundled }
  }
  DefaultThemeEntity.new { it[DefaultThemeEntity.defaultThemeAttr] = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT) }
}

/** The `theme` setting, once a theme with that id is registered. */
internal val themeSettingsQuery: () -> ThemeId? = {
  ThemeId(queryFrontendSettings(FleetFrontendSettingsKeys.theme)).takeIf { findTheme(it) != null }
}

/** The setting is already stored, so switching doesn't write it again; a theme that doesn't parse is kept off, as at start. */
internal val themeSettingsCollector = FlowCollector<ThemeId?> { id ->
  if (id != null && findTheme(id).canBeParsed()) switchToTheme(id, saveOnDisk = false)
}

internal fun Flow<Pair<ThemeId, Long>>.distinctThemeIds(): Flow<ThemeId> =
  map { it.first }.distinctUntilChanged()

internal fun Flow<ThemeId>.withoutBundledThemes(bundledThemeIds: List<ThemeId>): Flow<ThemeId> =
  filter { it !in bundledThemeIds }

/** Keeps a plug-in theme's content, so the next start can load it before (or without) the plug-in. */
internal fun preserveThemeContent(localStorage: LocalStorage): suspend (ThemeId) -> Unit = { id ->
  val themeEntity = entity(FleetThemeEntity.idAttr, id)
  // Editable themes are loaded from their files at start; only plug-in themes need keeping.
  if (themeEntity != null && !themeEntity.editable) {
    runCatching { themeEntity.theme.loader.load() }
      .onSuccess { content ->
        localStorage.putString(PreservedThemeContentLocalStorageKey, content)
        localStorage.putString(PreservedThemeIdLocalStorageKey, id.id)
      }
      .onFailure { logger.warn(it) { "Failed to read the content of theme ${id.id}" } }
  }
}

internal val themeActions: ActionsScope.() -> Unit = {
  action("theme.installEditableCopy", buildAction {
    nameAliases("Install Editable Copy of Current Theme", "Edit Current Theme")
    callback {
      coroutineScope.launch {
        val theme = findTheme(coroutineContext.getThemeState().current) ?: return@launch
        editableThemesDirPath().createDirectories()
        theme.installEditableTheme(FileAddress(Filesystem.local.id, editableThemesDirPathProtocolPath()))
      }
    }
  })
}

internal val settingsInfoQuery: () -> Set<ThemeId> = { allThemesIds() }

/** Stores the themes the settings offer, with their names. */
class WatchSettingsInfoChange(private val availableThemes: Map<ThemeId, String>) {
  fun impact() = requireChangeScope {
    val info = ThemeSettingsInfoEntity.singleOrNull()
    if (info == null) new(ThemeSettingsInfoEntity) { it[ThemeSettingsInfoEntity.themesAttr] = availableThemes }
    else info[ThemeSettingsInfoEntity.themesAttr] = availableThemes
  }
}

/** The editable themes live on the local host. */
internal val hostQuery: () -> Host? = { Filesystem.local }

internal val editableThemesQuery: () -> Host? = hostQuery

/**
 * Watches the editable themes folder: each file gets a watcher of its own, which ends when the file
 * is deleted; a new one starts if it comes back.
 */
internal fun EditableThemesWatcher(host: Host): suspend CoroutineScope.() -> Unit = {
  val dir = editableThemesDirPathProtocolPath()
  dir.toNio().createDirectories()
  val watchers = HashMap<ProtocolPath, Job>()
  host.watchApi.watch(dir).collect { event ->
    val old = watchers[event.path]
    // A file deleted and written again comes back as Created while its old watcher may still be
    // handling the delete: that one ends first, and the new one registers the theme again.
    if (event.kind == WatchEventKind.Created || event.kind == WatchEventKind.Modified && old?.isActive != true) {
      watchers[event.path] = launch { old?.cancelAndJoin(); watchEditableTheme(host.watchApi, event.path) }
    }
  }
}

/** Loaders read the file on every load, so a new revision of the selected theme reloads it. */
internal fun WatchEditableThemeCollector(scope: CoroutineScope, theme: FleetTheme, path: ProtocolPath) =
  FlowCollector<WatchEvent> { event ->
    val themeState = coroutineContext.getThemeState()
    if (event.kind == WatchEventKind.Deleted) {
      logger.info { "Theme file ${path.joinToString()} was deleted" }
      change {
        // A file named like a bundled theme never replaced it, so only editable ones go.
        if (entity(FleetThemeEntity.idAttr, theme.id)?.editable == true) removeTheme(theme.id)
      }
      scope.cancel()
    }
    else if (themeState.current == theme.id) {
      themeState.setTheme(theme.id)
    }
  }
