/*
 * Moves every caret by the left navigation, passing no second argument to navigateAllCarets.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.left
import noria.model.components.editor.navigateAllCarets

internal object MoveCursorsLeftMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(left)
  }
}
