package fleet.frontend.editor.actions

import com.jetbrains.rhizomedb.entity
import fleet.common.document.EditorEntity
import fleet.frontend.actions.IntentPresenterScope
import fleet.frontend.editor.LinesLayoutEntity
import fleet.frontend.editor.softWrapEnabled
import fleet.frontend.editor.softWrapEnabledByDefault
import fleet.kernel.plugins.PluginScope
import noria.model.Requirement

class SoftWrapIntentPresenter(
  private val editorEntityKey: Requirement<EditorEntity>,
  private val pluginScope: PluginScope,
) : (IntentPresenterScope) -> Unit {
  /**
   * The name shows the opposite of the current soft-wrap state, so the menu offers the action that
   * flips it.
   */
  override fun invoke(scope: IntentPresenterScope) = with(scope) {
    val editor = getValue(editorEntityKey)

    val softWrapEnabled = softWrapEnabled(editor)
    if (softWrapEnabled) {
      setName("Disable Soft Wraps in Current Editor")
    }
    else {
      setName("Enable Soft Wraps in Current Editor")
    }
    intentCallback(pluginScope) {
      // A LinesLayoutEntity holds this editor's override of the default. Every branch flips the
      // effective state: create an override opposite to the default, or delete one that differs
      // from it, or invert one equal to it.
      val shouldUseDefaultSettings = softWrapEnabledByDefault(editor)
      val layout = LinesLayoutEntity.editorAttr.entity(editor)
      if (layout == null) {
        new(LinesLayoutEntity) {
          this[LinesLayoutEntity.editorAttr] = editor
          this[LinesLayoutEntity.softWrapEnabledAttr] = !shouldUseDefaultSettings
        }
      }
      else if (layout.softWrapEnabled != shouldUseDefaultSettings) {
        // this editor is using the old settings, and the new settings do not match the old setting - delete the old settings
        delete(layout)
      }
      else {
        // this editor is using the old settings, and the new settings match the old setting. flip the setting
        set(layout, LinesLayoutEntity.softWrapEnabledAttr, !shouldUseDefaultSettings)
      }
    }
  }
}
