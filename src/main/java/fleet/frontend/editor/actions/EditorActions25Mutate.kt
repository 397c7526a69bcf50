package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.documentStart
import noria.model.components.editor.navigateAllCarets

/**
 * Same documentStart target as EditorActions23, but passes true as the second argument.
 */
internal object EditorActions25Mutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(documentStart, true)
  }
}
