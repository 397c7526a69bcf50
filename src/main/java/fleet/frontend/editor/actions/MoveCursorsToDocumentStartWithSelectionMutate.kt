package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.documentStart
import noria.model.components.editor.navigateAllCarets

/**
 * Same documentStart target as moveCursorsToDocumentStartAction, but passes true as the second
 * argument.
 */
internal object MoveCursorsToDocumentStartWithSelectionMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(documentStart, true)
  }
}
