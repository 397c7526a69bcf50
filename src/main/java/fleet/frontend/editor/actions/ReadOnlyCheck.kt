/*
 * Resolves the editor entity required by a perform scope and queues a read-only notification for
 * it.
 */
package fleet.frontend.editor.actions

import fleet.common.document.EditorEntity
import fleet.frontend.actions.EditorPerformScope
import fleet.kernel.plugins.PluginScope
import noria.model.Requirement

internal class ReadOnlyCheck(private val editorEntity: Requirement<EditorEntity>, private val pluginScope: PluginScope) : (EditorPerformScope) -> Unit{
  override fun invoke(performScope: EditorPerformScope) {
    val editorEntity = performScope.getValue(this.editorEntity)
    // If no editor entity is resolved, there is nothing to attach the notice to, so nothing
    // happens.
    if (editorEntity != null) {
      pluginScope.changeAsync(ReadOnlyNotification(editorEntity))
    }
  }
}
