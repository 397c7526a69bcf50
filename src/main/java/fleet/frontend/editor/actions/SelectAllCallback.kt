/*
 * Read callback for select-all; it only hands SelectAllMutate to scope.mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.EditorPerformScope

internal object SelectAllCallback : (EditorPerformScope) -> Unit {
  override fun invoke(scope: EditorPerformScope) {
    scope.mutate(SelectAllMutate)
  }
}
