/*
 * Builds the presenter for an action that adds a caret in the downHard direction. It mirrors the
 * add-above action, and its callback passes the editor viewport to addCaret inside mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.Presenter
import noria.model.components.editor.addCaret
import noria.model.components.editor.downHard

internal object AddCursorBelowAction : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    buildAction.allowSupervisor()

    buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
    buildAction.nameAliases("Add Cursor Below", "Add Multi-Caret Below", "Add Multi-Cursor Below")

    // The key is registered during building and read inside the callback, so the caret code gets
    // the viewport value from the time the action runs.
    val editorViewportKey = buildAction.optional(CommonDataKeys.editorViewport)

    return buildAction.readEditorCallback {
      val editorViewport = getValue(editorViewportKey)
      mutate {
        addCaret(downHard, editorViewport)
      }
    }
  }
}
