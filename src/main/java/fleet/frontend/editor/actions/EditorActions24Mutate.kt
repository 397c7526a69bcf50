package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.documentEnd
import noria.model.components.editor.navigateAllCarets

/**
 * Moves every caret to documentEnd; EditorActions26Mutate differs only by passing true.
 */
internal object EditorActions24Mutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(documentEnd)
  }
}
