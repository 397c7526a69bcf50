/*
 * Passes the editor to navigateAllCarets with the right navigation, so every caret moves in one
 * call.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.navigateAllCarets
import noria.model.components.editor.right

object MoveCaretRightCallback : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) = editor.navigateAllCarets(right)
}
