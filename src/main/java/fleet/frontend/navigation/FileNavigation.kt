package fleet.frontend.navigation

import andel.editor.Caret
import andel.editor.MultiCaretData
import fleet.api.FileDescriptor
import fleet.common.document.EditorEntity
import fleet.frontend.editor.newEditor
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import noria.ui.components.editor.mutate
import java.nio.file.Files

class FileNavigationData(val fileSize: Long?)

/** Null size when the location names no regular file on disk. */
fun calculateFileNavigationData(location: NavigationLocation): FileNavigationData =
  FileNavigationData(location.fileAddress?.path?.toNio()?.takeIf { Files.isRegularFile(it) }?.let { Files.size(it) })

val Long.KB: Long get() = this / 1024

val fileEditorViewTypeId: ViewTypeId<NavigationParameters> = ViewTypeId("file-editor")

/** Files that are there open in the file editor, once its view type is registered. */
fun dispatchFileLocation(params: NavigationParameters, fileData: FileNavigationData): ViewLocation<NavigationParameters>? =
  if (fileData.fileSize == null || ViewTypeEntity.byId(fileEditorViewTypeId) == null) null
  else ViewLocation(fileEditorViewTypeId, params)

/** Opens a file from disk in an editor, writable when the file is. Register it with [registerViewType]. */
fun fileEditorViewType(pluginScope: PluginScope): ViewTypeDescriptor<NavigationParameters> =
  buildViewType(fileEditorViewTypeId, NavigationParameters.serializer(), pluginScope) {
    displayName = "Editor"
    Open { params ->
      val fileAddress = params.fileAddress ?: return@Open null
      val file = fileAddress.path.toNio()
      // Root may write any file, so a file without a write bit opens read-only for it too.
      val writable = Files.isWritable(file) && Files.getPosixFilePermissions(file).any { it.name.endsWith("_WRITE") }
      val editor = newEditor(Files.readString(file), writable, fileAddress)
      params.data[EditorNavigationParameters.navigationCaretPositions]?.let { moveCarets(editor, it) }
      // The state names the file only, so that navigating to the file again finds this view.
      val state = NavigationParameters { set(NavigationParameters.fileDescriptor, FileDescriptor.Address(fileAddress)) }
      View.WithEntity(editor) {
        state { state }
        header { ViewHeader(params.data[NavigationParameters.editorTitle] ?: fileAddress.path.name, null) }
        navigation { location ->
          if (location.fileAddress != fileAddress) null
          else { -> location.data[EditorNavigationParameters.navigationCaretPositions]?.let { change { moveCarets(editor, it) } } }
        }
        ViewContent { out -> out.append(editor.model.editor.document.text.string) }
      }
    }
  }

/** The carets go to [positions], the last one primary; offsets past the text's end stop at it. */
private fun moveCarets(editor: EditorEntity, positions: List<NavigationCaretPosition>) {
  if (positions.isEmpty()) return
  editor.model.mutate {
    val length = document.text.charCount
    multiCaret = MultiCaretData(positions.map { position ->
      when (position) {
        is NavigationCaretPosition.Offset -> {
          val anchor = if (position.offset == position.selectionStart) position.selectionEnd else position.selectionStart
          Caret(position.offset.coerceIn(0, length), anchor.coerceIn(0, length))
        }
      }
    })
  }
}
