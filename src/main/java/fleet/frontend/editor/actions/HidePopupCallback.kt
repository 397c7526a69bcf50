package fleet.frontend.editor.actions

import noria.model.PerformScope
import noria.model.Requirement
import noria.ui.components.editor.EditorPopup

/**
 * Holds the requirement handle, not the popup; the popup is looked up from each scope.
 */
class HidePopupCallback(private val editorPopup: Requirement<EditorPopup>) : (PerformScope) -> Unit {

  override fun invoke(scope: PerformScope) {
    if (!scope.getValue(editorPopup).onCloseRequested()) {
      // the popup did not handle the close request, pass the action on
      scope.propagate()
    }
  }
}
