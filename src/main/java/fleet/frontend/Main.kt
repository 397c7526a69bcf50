/*
 * Starts the frontend: it parses the command line, boots the kernel with the frontend's entity
 * types and schemas, and runs a plugin scope inside a coroutine context that carries storage, the
 * selected theme, a startup barrier, recent workspaces and a ship scope. Inside that scope it
 * registers and loads the theme, contributes the frontend's workers, actions and view type, then
 * recovers the window layout (air or fleet), opens the requested files, completes the barrier and
 * runs the body. The plugin scope is published in a volatile global while it runs, so onDispose
 * and frontendPluginScope can reach it, and it is cancelled and cleared when runFrontend ends.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.impl.registerEntityTypes
import com.jetbrains.rhizomedb.impl.registerSchema
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.settings.FleetPreferences
import fleet.common.topology.Filesystem
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ShipScope
import fleet.dock.api.ThemeId
import fleet.frontend.editor.actions.editorActions
import fleet.frontend.editor.components.EditorContextMenuGeneratedRegistrar
import fleet.frontend.editor.components.EditorInputFoldEntityGeneratedRegistrar
import fleet.frontend.editor.components.EditorInterlineEntityGeneratedRegistrar
import fleet.frontend.editor.components.EditorTooltipGeneratedRegistrar
import fleet.frontend.layout.AirWindowLayoutEntityEntityTypeProvider
import fleet.frontend.layout.FleetWindowLayoutEntityEntityTypeProvider
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowRootLayoutEntityGeneratedRegistrar
import fleet.frontend.layout.fusLayout
import fleet.frontend.layout.recovery.withAirLayoutRecovery
import fleet.frontend.layout.recovery.withFleetLayoutRecovery
import fleet.frontend.navigation.NavigationThunkLayoutEntityEntityTypeProvider
import fleet.frontend.navigation.fileEditorViewType
import fleet.frontend.navigation.fileEditorViewTypeId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigationThunksRealisation
import fleet.frontend.navigation.registerViewType
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.theme.editableThemesDirPath
import fleet.frontend.theme.loadStartupNoriaTheme
import fleet.frontend.theme.registerDefaultTheme
import fleet.frontend.theme.themeWorkers
import fleet.frontend.workspace.recentWorkspaceWorker
import fleet.kernel.StartupBarrier
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.contribute
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.withKernel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import noria.model.Theme
import noria.windowManagement.ConsoleWindow
import java.nio.file.Path
import kotlin.system.exitProcess

@Volatile
private var frontendScope: PluginScope? = null

/** The scope of the frontend plugin; there is one while the frontend runs. */
fun frontendPluginScope(): PluginScope = frontendScope ?: error("the frontend plugin is not started")

/** The theme loaded at start, which the window shows while the selected one is not registered. */
@Volatile
var startupTheme: Theme? = null
  /**
   * Only runFrontend assigns it, from the global storage and the selected theme state.
   */
  private set

/** Runs [action] in the frontend plugin once [entity] is deleted. */
fun onDispose(entity: Entity, action: PluginScope.() -> Unit) {
  // Read before launching, so calling onDispose with no frontend running fails at once in the
  // caller, not inside a coroutine.
  val scope = frontendPluginScope()
  // Launched in the plugin scope, so cancelling the plugin at shutdown drops the wait and the
  // action never runs.
  scope.launch {
    // Suspends until the existence query first reports false, that is, until the entity is gone.
    query { entity.exists() }.asValuesFlow().first { !it }
    scope.action()
  }
}

/** What the command line asks for: the data folder, the window kind and the files to open. */
class StartOptions(val dataDir: Path, val air: Boolean = false, val files: List<Path> = emptyList())

/**
 * Relative paths are resolved against the working directory and "." and ".." segments dropped,
 * e.g. "src/../A.kt" started in /w becomes /w/A.kt, before building a local-filesystem address.
 */
fun Path.toFileAddress(): FileAddress =
  FileAddress(Filesystem.local.id, ProtocolPath.of(toAbsolutePath().normalize().toString(), Os.local()))

/**
 * Boots the kernel and the frontend plugin over the data folder, recovers the stored layout (or
 * opens a fresh window), opens the given files and runs [body]; the layout is stored when it ends.
 */
suspend fun runFrontend(options: StartOptions, body: suspend CoroutineScope.() -> Unit) = withKernel {
  /**
   * Points the preferences at the data folder before the settings query below reads the theme id.
   */
  FleetPreferences.root = options.dataDir
  /**
   * Entity types and schemas are registered before contributions or layout recovery create
   * entities of these types.
   */
  listOf(
    FrontendResolvedPluginsConfigEntityEntityTypeProvider, FleetWindowLayoutEntityEntityTypeProvider,
    AirWindowLayoutEntityEntityTypeProvider, NavigationThunkLayoutEntityEntityTypeProvider,
  ).forEach { registerEntityTypes(it) }
  listOf(
    EditorContextMenuGeneratedRegistrar, EditorInputFoldEntityGeneratedRegistrar, EditorInterlineEntityGeneratedRegistrar,
    EditorTooltipGeneratedRegistrar, WindowRootLayoutEntityGeneratedRegistrar,
  ).forEach { registerSchema(it) }
  /**
   * Kept in the context and completed only after the layout is recovered and the files are opened.
   */
  val barrier = StartupBarrier()
  val themeState = SelectedThemeState(ThemeId(queryFrontendSettings(FleetFrontendSettingsKeys.theme)))
  /**
   * Both storage files live in the data folder; the global one is what the startup theme is loaded
   * from.
   */
  val localStorage = LocalStorage(options.dataDir.resolve("local-storage.json"), options.dataDir.resolve("global-storage.json"))
  /**
   * Combining the elements with + makes each one readable from every coroutine under withContext,
   * the plugin's included.
   */
  val context = localStorage + themeState + barrier + RecentShips(options.dataDir.resolve("recent-workspaces.json")) + ShipScope()
  withContext(context) {
    // The plugin is a child of this scope and is published before anything is contributed, so
    // frontendPluginScope works during the rest of the start.
    val plugin = PluginScope("frontend", this)
    frontendScope = plugin
    try {
      // Must come before DefaultThemeEntity.single() on the next line, which needs the default
      // theme entity to exist.
      registerDefaultTheme()
      // The preserved plug-in theme is kept in the global storage, shared by every workspace.
      startupTheme = loadStartupNoriaTheme(localStorage.global, editableThemesDirPath(), themeState, DefaultThemeEntity.single().defaultTheme)
      // Everything contributed here runs under the plugin scope and stops when it is cancelled in
      // finally.
      plugin.contribute {
        editorActions(plugin)
        themeWorkers()
        recentWorkspaceWorker()
        navigationThunksRealisation()
        fusLayout()
        registerViewType(fileEditorViewTypeId, fileEditorViewType(plugin))
      }
      // Both recovery functions take the same suspending block, so the choice by options.air is
      // made once and the block below serves either layout.
      val recovery: suspend (suspend CoroutineScope.() -> Unit) -> Unit = if (options.air) ::withAirLayoutRecovery else ::withFleetLayoutRecovery
      recovery {
        // Files are opened in command-line order, each asking for focus.
        for (file in options.files) {
          navigate(file.toFileAddress(), null, ShowOpts(focus = true))
        }
        // Completing the barrier here means whatever waits on it sees the recovered layout and the
        // opened files.
        barrier.complete()
        // The body runs inside the recovery, so the layout is stored only after it returns.
        body()
      }
    }
    finally {
      // Runs on normal return, error or cancellation alike: it cancels the plugin's coroutines,
      // including pending onDispose waits, and clears the global so frontendPluginScope fails
      // afterwards.
      plugin.cancel()
      frontendScope = null
    }
  }
}

/**
 * "--data" takes the following argument from the same iterator, so "--data /d a.kt" sets the
 * folder and opens a.kt; "--data" given last makes next() throw NoSuchElementException.
 */
fun main(args: Array<String>) {
  var dataDir = Path.of(System.getProperty("user.home"), ".fleet-frontend")
  var air = false
  val files = ArrayList<Path>()
  val rest = args.iterator()
  for (arg in rest) {
    when (arg) {
      "--data" -> dataDir = Path.of(rest.next())
      "--air" -> air = true
      else -> files.add(Path.of(arg))
    }
  }
  // The workspace is the folder the frontend is started in.
  ThisFrontend.roots = listOf(System.getProperty("user.dir"))
  // Blocks the main thread until the console window's run returns, which ends runFrontend and
  // stores the layout.
  runBlocking {
    runFrontend(StartOptions(dataDir, air, files)) { ConsoleWindow(System.`in`.bufferedReader(), System.out).run() }
  }
  // Ends the JVM once the frontend has shut down, even if other non-daemon threads are still
  // alive.
  exitProcess(0)
}
