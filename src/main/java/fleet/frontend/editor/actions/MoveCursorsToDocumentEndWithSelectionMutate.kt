package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.documentEnd
import noria.model.components.editor.navigateAllCarets

/**
 * Same documentEnd target as MoveCursorsToDocumentEndMutate, plus true as the second argument.
 */
internal object MoveCursorsToDocumentEndWithSelectionMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(documentEnd, true)
  }
}
