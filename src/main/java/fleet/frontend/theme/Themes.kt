/*
 * Keeps the registry of themes and the selected theme for the frontend: themes are
 * FleetThemeEntity records keyed by ThemeId, turned into noria.model.Theme values with a
 * DefaultTheme pair as the base. Loading at startup walks a chain of sources: the registered
 * entity, then a JSON file in the editable themes directory, then content preserved in local
 * storage, and last the dark default. Editable copies live as '<id>.json' files under the
 * preferences 'themes' directory, where an '-edited' suffix ties a copy to its parent theme id.
 * Workers started by themeWorkers keep the theme setting, the preserved content, watched theme
 * files and the settings' theme list in step, while post-install hooks rename customized themes
 * and move the selection to a default theme.
 */
package fleet.frontend.theme

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.WatchApi
import fleet.api.errorOrNull
import fleet.api.exists
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.resolveChild
import fleet.api.watch
import fleet.api.writeFile
import fleet.common.settings.changeLocal
import fleet.common.settings.fleetPreferencesPathRoot
import fleet.common.topology.Filesystem
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ThemeId
import fleet.dock.api.current
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.actions.actions
import fleet.frontend.frontendPluginScope
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.worker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.kernel.waitForNotNull
import fleet.rpc.client.durable
import fleet.themes.BUNDLED_THEMES
import fleet.themes.DefaultTheme
import fleet.themes.FleetTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.themes.ThemeLoader
import fleet.themes.canBeParsed
import fleet.themes.createEditableThemeContent
import fleet.themes.loadFleetTheme
import fleet.util.logging.logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

/**
 * Returns the [SelectedThemeState] bound in this coroutine context.
 */
internal fun CoroutineContext.getThemeState(): SelectedThemeState =
  get(SelectedThemeState)!!

private val logger by lazy { logger<FleetThemeEntity>() }

private const val EDITABLE_THEMES_RELATIVE_PATH = "themes"
/**
 * Reserved id meaning "follow the OS": switchToTheme only stores it in the setting, and
 * watchEditableTheme refuses a theme file with this name.
 */
val SYNC_WITH_OS = ThemeId("sync-with-os")

/**
 * Returns null when no entity is registered under the id; otherwise the theme is loaded again from
 * its entity's loader.
 */
fun reloadTheme(id: ThemeId, defaultTheme: DefaultTheme): noria.model.Theme? =
  findTheme(id)
    ?.let { theme ->
      loadFleetTheme(theme, defaultTheme)
    }


/**
 * Tries the sources in order and stops at the first non-null theme: registered entity, then
 * '<id>.json' under editableThemesPath, then preserved content from local storage. Any Throwable
 * on that path is logged and counts as null. On null the state is reset to the dark default, so
 * the selected id always matches the theme returned.
 */
fun loadStartupNoriaTheme(
  localStorage: LocalStorage,
  editableThemesPath: Path?,
  themeState: SelectedThemeState,
  defaultTheme: DefaultTheme
): noria.model.Theme {
  val themeId = themeState.current
  return try {
    findTheme(themeId)
      ?.let {
        loadFleetTheme(it, defaultTheme)
      } ?: run {
      // For id "dark-edited" this resolves "dark-edited.json"; a null editableThemesPath skips the
      // file step entirely.
      val path = editableThemesPath?.resolve(themeId.getFileName())
      if (path != null && Files.exists(path)) {
        // No error handling needed, if an exception happens while
        // loading the file, it'll get caught by the outer try-catch
        val theme = FleetTheme(themeId, ThemeLoader.fromPath(path), themeId.parent())
        loadFleetTheme(theme, defaultTheme)
      }
      else {
        // Preserved content is only trusted when its stored id equals the id being loaded at
        // startup.
        val preservedThemeId =
          localStorage.getString(PreservedThemeIdLocalStorageKey)?.let { ThemeId(it) }
        // Check if current theme was preserved, i.e. it wasn't considered to be installed (when checking editable themes path).
        if (preservedThemeId == themeId) {
          val preservedThemeContent =
            localStorage.getString(PreservedThemeContentLocalStorageKey)
          if (preservedThemeContent != null) {
            loadFleetTheme(preservedThemeContent, false, "preserved theme", defaultTheme)
          }
          else {
            // The id was stored without content, so the stale id is dropped.
            localStorage.remove(PreservedThemeIdLocalStorageKey)
            null
          }
        }
        else {
          // The preserved entry belongs to another theme, so both keys are cleared and cannot be
          // applied later.
          localStorage.remove(PreservedThemeIdLocalStorageKey)
          localStorage.remove(PreservedThemeContentLocalStorageKey)
          null
        }
      }
    }
  }
  catch (e: Throwable) {
    logger.warn(e) { "Failed to load startup noria theme with id=${themeId}" }
    null
  }
                         ?: run {
                           // Writing the fallback id back into the state keeps the later readers
                           // of the state in agreement with the theme that is actually shown.
                           themeState.setTheme(defaultTheme.dark.id)
                           loadFleetTheme(defaultTheme.dark, defaultTheme)
                         }
}

/**
 * Ids that are not registered are ignored without error. With saveOnDisk false, only the in-memory
 * state changes and the setting is left alone.
 */
suspend fun switchToTheme(themeId: ThemeId, saveOnDisk: Boolean = true) {
  if (themeId == SYNC_WITH_OS) {
    if (saveOnDisk) {
      changeLocal(FleetFrontendSettingsKeys.theme, SYNC_WITH_OS.id)
    }
    return
  }
  if (findTheme(themeId) != null) {
    if (saveOnDisk) {
      changeLocal(FleetFrontendSettingsKeys.theme, themeId.id)
    }
    coroutineContext.getThemeState().setTheme(themeId)
  }
}

/**
 * Local storage key holding the content of the preserved theme.
 */
internal val PreservedThemeContentLocalStorageKey = LocalStorageKey("preservedThemeContent", "0")

/**
 * Local storage key holding the ID of the preserved theme.
 */
internal val PreservedThemeIdLocalStorageKey = LocalStorageKey("preservedThemeId", "0")

/**
 * Only the key's presence matters: promoteIslandsLayoutPostInstallHook checks for non-null and
 * writes "true" once it is done.
 */
private val IslandsLayoutPromotionPerformedLocalStorageKey =
  LocalStorageKey("newLayoutPromotion", "0")

/**
 * For example "dark" becomes "dark-edited" through asEditable, and parent() strips it back to
 * "dark".
 */
private const val EDITED_THEME_ID_SUFFIX = "-edited"

/**
 * The directory is turned into an absolute path string tagged with the local OS, for filesystem
 * APIs that take protocol paths.
 */
internal suspend fun editableThemesDirPathProtocolPath(): ProtocolPath {
  val path = editableThemesDirPath()
  return ProtocolPath.of(path.toAbsolutePath().toString(), Os.local())
}

suspend fun editableThemesDirPath(): Path {
  return fleetPreferencesPathRoot().resolve(EDITABLE_THEMES_RELATIVE_PATH)
}

/**
 * Starts four workers and registers themeActions in this contribution scope.
 */
fun ContributionScope.themeWorkers() {
  worker("watch theme setting") {
    query(themeSettingsQuery).asValuesFlow().collect(themeSettingsCollector)
  }
  worker("preserve plugin theme content in local storage") {
    val localStorage = coroutineContext[LocalStorage]!!.global
    val bundledThemeIds = BUNDLED_THEMES.map { it.id }
    
    // Debouncing for 500 ms and skipping bundled ids means only a non-bundled theme that stays
    // selected is written. collectLatest cancels an unfinished write when a newer id arrives.
    coroutineContext
      .getThemeState()
      .theme
      .distinctThemeIds()
      .debounce(500)
      .withoutBundledThemes(bundledThemeIds)
      .collectLatest(preserveThemeContent(localStorage))
  }
  worker("watch color themes") {
    watchEditableThemes()
  }
  worker("update theme settings info") {
    val defaultTheme = DefaultThemeEntity.single().defaultTheme
    watchSettingsInfo(defaultTheme)
  }
  
  actions(themeActions)
}

@ContributionPoint
internal fun ContributionScope.theme(id: ThemeId, editable: Boolean, provider: () -> FleetTheme) {
  FleetThemeEntity.new {
    it[FleetThemeEntity.idAttr] = id
    it[FleetThemeEntity.themeAttr] = provider()
    it[FleetThemeEntity.editableAttr] = editable
  }
}

/**
 * Plugin themes are registered as not editable, with a loader built from the id and the
 * contributing scope.
 */
@ContributionPoint
fun ContributionScope.registerTheme(id: ThemeId) {
  FleetThemeEntity.new {
    it[FleetThemeEntity.idAttr] = id
    it[FleetThemeEntity.themeAttr] = FleetTheme(id, ThemeLoader(RegisterThemeLoader(id = id, plugin = this@registerTheme)))
    it[FleetThemeEntity.editableAttr] = false
  }
}

/**
 * Looks the entity up by its id attribute; returns null when none is registered.
 */
internal fun findTheme(themeId: ThemeId): FleetTheme? {
  return entity(FleetThemeEntity.idAttr, themeId)
    ?.theme
}

internal fun ChangeScope.removeTheme(id: ThemeId) {
  entity(FleetThemeEntity.idAttr, id)
    ?.delete()
}

fun allThemesIds(): Set<ThemeId> {
  return FleetThemeEntity.all().mapTo(HashSet()) { it.id }
}

/**
 * A theme that already has a parent is itself an editable copy, so its own file path is returned
 * and nothing is written. Otherwise the copy is "<id>-edited.json"; if that file exists it is only
 * selected. Else the entity is registered before the file is written, so
 * findOrCreateEditableTheme, which checks findTheme first, reuses it if the new file is picked up
 * by watchEditableTheme.
 */
internal suspend fun FleetTheme.installEditableTheme(editableThemesDirectory: FileAddress): FileAddress {
  if (parentThemeId != null) {
    // Theme already installed, return its path
    return editableThemesDirectory.resolveChild(id.getFileName())
  }
  val editedThemeId = id.asEditable()
  val themePath = editableThemesDirectory.resolveChild(editedThemeId.getFileName())
  // A host missing from the Filesystem lookup counts as "file does not exist".
  if (Filesystem.lookup(themePath.hostId)?.exists(themePath.path) == true) {
    logger.debug { "Editable theme $id already exists in $themePath" }
    switchToTheme(editedThemeId)
    return themePath
  }
  logger.debug { "Creating editable theme file in $themePath" }
  val nioThemePath = themePath.path.toNio()
  val newLoader = ThemeLoader.fromPath(nioThemePath.toAbsolutePath())
  val newTheme = FleetTheme(editedThemeId, newLoader, id)
  frontendPluginScope().contribute {
    theme(newTheme.id, true) { newTheme }
  }
  nioThemePath.writeText(createEditableThemeContent())
  
  switchToTheme(newTheme.id)
  return themePath
}

/**
 * Every match set, debounced by 1 s, is mapped from theme id to display name. Themes that are
 * missing, cannot be parsed or have no themeName key are dropped before the map is written in one
 * change.
 */
private suspend fun watchSettingsInfo(defaultTheme: DefaultTheme) {
  query(settingsInfoQuery)
    .matchesFlow()
    .debounce(1000)
    .collectMatches { themeIds ->
      val applicationState = coroutineContext.getThemeState()
      // The selected id is added so it is listed even when the query does not match it.
      val selectedTheme = applicationState.theme.value.first
      val availableThemes =
        (themeIds + setOf(selectedTheme))
          .associateWith { themeId ->
            val theme = findTheme(themeId)
            if (theme.canBeParsed()) {
              theme
                ?.let { loadFleetTheme(it, defaultTheme) }
                ?.getOrNull(ThemeKeys.themeName)
            }
            else {
              null
            }
          }
          .filterValues { it != null }
          .mapValues { (_, v) -> v!! }
      change {
        WatchSettingsInfoChange(availableThemes).impact()
      }
    }
}

private fun ThemeId.getFileName(): String =
  "${this.id}.json"

/**
 * For "dark-edited.json" this yields "dark-edited"; other extensions stay part of the id.
 */
internal fun ProtocolPath.toThemeId(): ThemeId =
  ThemeId(name.removeSuffix(".json"))

private fun ThemeId.asEditable(): ThemeId {
  return ThemeId("${this.id}$EDITED_THEME_ID_SUFFIX")
}

internal fun ThemeId.parent(): ThemeId? =
  if (id.endsWith(EDITED_THEME_ID_SUFFIX)) {
    ThemeId(id.removeSuffix(EDITED_THEME_ID_SUFFIX))
  } else {
    null
  }

/**
 * Creates and registers an editable theme for a file with no registered entity; its parent comes
 * from the '-edited' suffix of the file name.
 */
internal suspend fun findOrCreateEditableTheme(path: ProtocolPath): FleetTheme {
  val themeId = path.toThemeId()
  
  return findTheme(themeId)
         ?: run {
           val newTheme = FleetTheme(
             themeId,
             loader = ThemeLoader.fromPath(path.toNio().toAbsolutePath()),
             parentThemeId = themeId.parent()
           )
           frontendPluginScope().contribute {
             theme(themeId, true) { newTheme }
           }
           newTheme
         }
}

/**
 * Hidden or non-JSON files and the reserved sync-with-os name are only logged. Other files get an
 * entity, and their file watch events go to WatchEditableThemeCollector together with that theme
 * and path.
 */
internal suspend fun watchEditableTheme(watchApi: WatchApi, protocolPath: ProtocolPath) {
  val filename = protocolPath.name
  if (!filename.endsWith(".json") || filename.startsWith('.')) {
    logger.info { "Found non-json or hidden file theme ${protocolPath.joinToString()} in themes folder" }
  } else if (protocolPath.toThemeId() == SYNC_WITH_OS) {
    logger.warn { "Found a json file called '${SYNC_WITH_OS.id}.json', this theme ID is reserved for synchronizing with OS" }
  } else {
    durable {
      val fleetTheme = findOrCreateEditableTheme(protocolPath)
      watchApi.watch(protocolPath)
        .collect(WatchEditableThemeCollector(this, fleetTheme, protocolPath))
    }
  }
}

/**
 * Each non-null host emitted by the query gets its own EditableThemesWatcher run inside durable.
 */
private suspend fun watchEditableThemes() {
  queryNotNull(editableThemesQuery)
    .collect { host ->
      durable(EditableThemesWatcher(host))
    }
}

/**
 * Renames each loaded '*-edited.json' theme in the themes directory, for example
 * "dark-edited.json" to "dark-edited-old.json" with " (Old)" passed to the content builder. The
 * directory listing is not recursive and a failed listing counts as empty. The original file is
 * deleted only after the new file is written with OpenMode.New. An existing target or an unloaded
 * theme leaves the original in place.
 */
suspend fun markCustomizedThemesAsOldPostInstallHook() {
  val localhost = waitForNotNull(hostQuery)
  val themesPath = editableThemesDirPathProtocolPath()
  
  if (!localhost.fs.exists(themesPath)) {
    logger.info {"Editable themes dir does not exists, nothing to deprecate"}
    return
  }
  val themeFiles = localhost.fs.listDirectory(themesPath, false).getOrNull().orEmpty()
    .filter { !it.isDirectoryOrDirectorySymlink() && it.name.endsWith(".json") }
  for (file in themeFiles) {
    val path = themesPath.child(file.name)
    val themeId = path.toThemeId()
    if (themeId.id.endsWith(EDITED_THEME_ID_SUFFIX)) {
      val theme = findTheme(themeId)
      if (theme == null) {
        logger.warn { "Theme $themeId is not loaded, skipping" }
        continue
      }
      val newContent = theme.createEditableThemeContent(" (Old)")
      
      val newId = themeId.copy(id = "${themeId.id}-old")
      
      val newPath = themesPath.resolveChild(newId.getFileName())
      if (!localhost.fs.exists(newPath)) {
        val error = localhost.fs
          .writeFile(newPath, newContent.encodeToByteArray(), mode = OpenMode.New)
          .errorOrNull()
        if (error == null) {
          localhost.fs.delete(path, false)
        } else {
          logger.error { "Failed to mark theme $themeId as old: $error" }
        }
      } else {
        logger.warn { "File $newPath already exists, skipping" }
      }
    }
  }
}

/**
 * Runs at most once per global local storage, because the flag is written only at the end. If the
 * steps throw before that, the whole promotion runs again the next time. Here the defaults come
 * from the two constants and not from DefaultThemeEntity.
 */
suspend fun promoteIslandsLayoutPostInstallHook() {
  val localStorage = coroutineContext[LocalStorage]!!.global

  if (localStorage.getString(IslandsLayoutPromotionPerformedLocalStorageKey) != null) {
    logger.info { "Islands Layout Promotion was already performed" }
    return
  }

  val currentThemeId = ThemeId(queryFrontendSettings(FleetFrontendSettingsKeys.theme))
  val defaultTheme = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)

  // If the selected theme is not registered, the preserved content is tried next.
  var loadedTheme: noria.model.Theme? = findTheme(currentThemeId)?.let { loadFleetTheme(it, defaultTheme) }
  
  if (loadedTheme == null) {
    logger.info { "Current theme $currentThemeId could not be loaded, considering the preserved theme content" }
    val preservedThemeContent = localStorage.getString(PreservedThemeContentLocalStorageKey)
    loadedTheme = preservedThemeContent?.let { loadFleetTheme(it, false, "preserved theme", defaultTheme) }
  }

  val targetDefaultTheme =
    loadedTheme?.let {
      // A theme without a themeKind key counts as Dark, so it maps to the dark default. If nothing
      // could be loaded, the setting's default value is used instead.
      when (it.map[ThemeKeys.themeKind] as ThemeKind? ?: ThemeKind.Dark) {
        ThemeKind.Light -> defaultTheme.light
        ThemeKind.Dark -> defaultTheme.dark
      }.id
    } ?: run {
      val defaultThemeId = FleetFrontendSettingsKeys.theme.defaultValue
      logger.info { "Couldn't realise the theme kind, use $defaultThemeId as the default" }
      ThemeId(defaultThemeId)
    }

  // Switch to the default theme of the same kind if the current theme isn't one.
  if (currentThemeId != targetDefaultTheme) {
    logger.info { "Theme was changed from $currentThemeId to $targetDefaultTheme to respect new islands layout" }
    changeLocal(FleetFrontendSettingsKeys.theme, targetDefaultTheme.id)
  } else {
    logger.info { "Theme wasn't changed to respect new islands layout because it's already a default theme" }
  }

  // Mark the user's customized themes as old.
  markCustomizedThemesAsOldPostInstallHook()

  // Remember that the promotion was performed
  localStorage.putString(IslandsLayoutPromotionPerformedLocalStorageKey, "true")
}

/**
 * Contributes registerDefaultThemeContribution to the frontend plugin scope.
 */
suspend fun registerDefaultTheme() {
  frontendPluginScope()
    .contribute(registerDefaultThemeContribution)
}
