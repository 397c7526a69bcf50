package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.documentEnd
import noria.model.components.editor.navigateAllCarets

/**
 * Moves every caret to documentEnd; MoveCursorsToDocumentEndWithSelectionMutate differs only by
 * passing true.
 */
internal object MoveCursorsToDocumentEndMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(documentEnd)
  }
}
