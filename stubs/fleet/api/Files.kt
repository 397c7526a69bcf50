// Stand-in for the protocol filesystem API: paths and file addresses on a host, and reading,
// writing and watching files, all on the local disk.
package fleet.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.Serializable
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

enum class Os {
  Macos, Windows, Linux;

  companion object {
    fun local(): Os = fleet.util.Os.INSTANCE.let { if (it.isMac()) Macos else if (it.isWindows()) Windows else Linux }
  }
}

/** A path as the host's OS writes it. */
@Serializable
data class ProtocolPath(val value: String, val os: Os) {
  private val separator: Char get() = if (os == Os.Windows) '\\' else '/'

  val name: String get() = value.trimEnd(separator).substringAfterLast(separator)

  fun child(name: String): ProtocolPath = ProtocolPath(value.trimEnd(separator) + separator + name, os)

  fun toNio(): Path = Path.of(value)

  fun joinToString(): String = value

  companion object {
    fun of(path: String, os: Os): ProtocolPath = ProtocolPath(path, os)
  }
}

@Serializable
data class FileAddress(val hostId: String, val path: ProtocolPath)

fun FileAddress.resolveChild(name: String): FileAddress = copy(path = path.child(name))

fun ProtocolPath.resolveChild(name: String): ProtocolPath = child(name)

enum class OpenMode(vararg val options: StandardOpenOption) {
  /** Fails when the file is already there. */
  New(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
}

data class FileEntry(val name: String, val isDirectory: Boolean)

/** Follows symlinks, so a link to a directory counts as one. */
fun FileEntry.isDirectoryOrDirectorySymlink(): Boolean = isDirectory

/** A host's files; here the local disk. */
class FsApi {
  fun listDirectory(path: ProtocolPath, recursive: Boolean): Result<List<FileEntry>> = runCatching {
    val dir = path.toNio()
    Files.walk(dir, if (recursive) Int.MAX_VALUE else 1).use { paths ->
      paths.filter { it != dir }.map { FileEntry(dir.relativize(it).toString(), it.isDirectory()) }.toList()
    }
  }

  fun delete(path: ProtocolPath, recursive: Boolean): Result<Unit> = runCatching {
    val nio = path.toNio()
    // Children go before their directory.
    if (recursive) Files.walk(nio).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    else Files.delete(nio)
  }
}

fun FsApi.exists(path: ProtocolPath): Boolean = Files.exists(path.toNio())

fun FsApi.writeFile(path: ProtocolPath, bytes: ByteArray, mode: OpenMode): Result<Unit> = runCatching {
  Files.write(path.toNio(), bytes, *mode.options)
  Unit
}

fun Result<*>.errorOrNull(): Throwable? = exceptionOrNull()

enum class WatchEventKind { Created, Modified, Deleted }

data class WatchEvent(val path: ProtocolPath, val kind: WatchEventKind)

/** Watches files with the JDK's WatchService. */
class WatchApi

/**
 * Events for the file at [path], or for the entries of the directory at [path]. What is there when
 * the watch starts comes first, as created, so nothing made before the watch began is missed.
 */
fun WatchApi.watch(path: ProtocolPath): Flow<WatchEvent> = flow {
  val nio = path.toNio()
  val isDirectory = nio.isDirectory()
  val dir = if (isDirectory) nio else nio.parent
  FileSystems.getDefault().newWatchService().use { service ->
    dir.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)
    if (isDirectory) dir.listDirectoryEntries().sorted().forEach { emit(WatchEvent(path.child(it.fileName.toString()), WatchEventKind.Created)) }
    else if (Files.exists(nio)) emit(WatchEvent(path, WatchEventKind.Created))
    while (true) {
      val key = runInterruptible { service.take() }
      for (event in key.pollEvents()) {
        val name = (event.context() as? Path)?.toString() ?: continue
        if (!isDirectory && name != path.name) continue
        val kind = when (event.kind()) {
          ENTRY_CREATE -> WatchEventKind.Created
          ENTRY_DELETE -> WatchEventKind.Deleted
          else -> WatchEventKind.Modified
        }
        emit(WatchEvent(if (isDirectory) path.child(name) else path, kind))
      }
      key.reset()
    }
  }
}.flowOn(Dispatchers.IO)
