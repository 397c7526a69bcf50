/*
 * Resolves the editor entity, which may be null, and passes it with the typed text to a
 * TypeIntoEditor mutation of the editor.
 */
package fleet.frontend.editor.actions

import fleet.common.document.EditorEntity
import fleet.frontend.actions.EditorPerformScope
import noria.model.Requirement

internal class TypeAtEditor(private val editorEntity: Requirement<EditorEntity>, private val typedText: String) : (EditorPerformScope) -> Unit{
  override fun invoke(scope: EditorPerformScope) {
    val editorEntity = scope.getValue(this.editorEntity)
    scope.mutate(TypeIntoEditor(typedText, editorEntity))
  }
}
