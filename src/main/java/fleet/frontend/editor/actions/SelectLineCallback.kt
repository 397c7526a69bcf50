/*
 * Performs the select-line action by handing SelectLineMutate to the scope's mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object SelectLineCallback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(SelectLineMutate)
  }
}
