/*
 * Passes expandSelectionLine to the mutable editor's navigateAllCarets; SelectLineCallback hands
 * this object to its perform scope's mutate.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.expandSelectionLine
import noria.model.components.editor.navigateAllCarets

internal object SelectLineMutate : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.navigateAllCarets(expandSelectionLine)
  }
}
