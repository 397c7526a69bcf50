/*
 * Moves every caret to documentStart without the true argument that the with-selection variant
 * passes.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import noria.model.components.editor.documentStart
import noria.model.components.editor.navigateAllCarets

internal object MoveCursorsToDocumentStartMutate : (MutableEditor) -> Unit {
	override fun invoke(editor: MutableEditor) {
		navigateAllCarets(editor, documentStart)
	}
}
