/*
 * Reads no data keys; it only passes MoveCursorsToDocumentStartMutate to scope.mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object MoveCursorsToDocumentStartRead : (EditorPerformScope) -> Unit {
	override fun invoke(scope: EditorPerformScope) {
		scope.mutate(MoveCursorsToDocumentStartMutate)
	}
}
