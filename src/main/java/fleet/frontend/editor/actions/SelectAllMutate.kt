/*
 * Applies the selectAll navigation to every caret through navigateAllCarets, with no second
 * argument.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.selectAll

internal object SelectAllMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(selectAll)
  }
}
