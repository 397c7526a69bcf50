package fleet.frontend

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import noria.windowManagement.ConsoleWindow
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/** Starts the frontend as main does, over [dataDir], and runs [body] in it; the layout is stored after. */
fun frontendTest(
  dataDir: Path = Files.createTempDirectory("frontend"),
  files: List<Path> = emptyList(),
  air: Boolean = false,
  body: suspend CoroutineScope.() -> Unit,
) {
  Db.reset()
  runBlocking { withTimeout(60.seconds) { runFrontend(StartOptions(dataDir, air, files), body) } }
}

/** A file with [text] in a fresh folder. */
fun textFile(text: String, name: String = "file.txt"): Path =
  Files.createTempDirectory("files").resolve(name).also { Files.writeString(it, text) }

/** The console as a user drives it; [output] holds what it printed. */
class TestConsole {
  val output = ByteArrayOutputStream()
  val window = ConsoleWindow("".reader().buffered(), PrintStream(output))

  /** Runs each command as typed in the console; the message of the last one. */
  suspend fun run(vararg commands: String): String? = commands.map { window.execute(it) }.lastOrNull()
}
