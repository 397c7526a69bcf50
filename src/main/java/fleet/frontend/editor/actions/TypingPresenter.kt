/*
 * Presents a typing action: text containing any unacceptable character hides it; otherwise the
 * editor's writability decides between typing the text and showing a read-only notice.
 */
package fleet.frontend.editor.actions

import fleet.common.document.EditorEntity
import fleet.frontend.actions.EditorPresenterScope
import fleet.kernel.plugins.PluginScope
import noria.model.Requirement
import noria.ui.components.editor.EditorModel
import noria.ui.components.editor.isAcceptable

internal class TypingPresenter(
  private val typedTextKey: Requirement<String>,
  private val editorModel: Requirement<EditorModel>,
  private val editorEntity: Requirement<EditorEntity>,
  private val pluginScope: PluginScope,

) : (EditorPresenterScope) -> Unit {
  override fun invoke(presenterScope: EditorPresenterScope) {
    // The !! throws if the scope holds no typed text.
    val typedText = presenterScope.getValue(typedTextKey)!!
    val allAcceptable = typedText.all { isAcceptable(it) }
    if (!allAcceptable) {
      presenterScope.setHidden(true)
    } else {
      val editorModel = presenterScope.getValue(this.editorModel)
      // Example: typing "a" into a non-writable editor ends up here, so the content is not updated
      // and only the notice appears.
      if (!editorModel.editor.writable) {
        presenterScope.editorCallback(
          updateContent = false,
          fn = ReadOnlyCheck(
            editorEntity = editorEntity,
            pluginScope = pluginScope
          )
        )
      } else {
        presenterScope.editorCallback(
          updateContent = true,
          fn = TypeAtEditor(editorEntity, typedText),
        )
      }
    }
  }
}
