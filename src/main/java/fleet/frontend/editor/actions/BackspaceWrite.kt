/*
 * Backspace's write callback; it only hands BackspaceMutate to scope.mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object BackspaceWrite : (EditorPerformScope) -> Unit {
	override fun invoke(scope: EditorPerformScope) {
		scope.mutate(BackspaceMutate)
	}
}
