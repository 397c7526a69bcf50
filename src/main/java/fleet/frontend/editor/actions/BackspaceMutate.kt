/*
 * Deletes backward at every caret through delete, the assists going first.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor

internal object BackspaceMutate : (MutableEditor) -> Unit {
	override fun invoke(editor: MutableEditor) {
		delete(editor, DeleteDirection.BACKWARD)
	}
}
