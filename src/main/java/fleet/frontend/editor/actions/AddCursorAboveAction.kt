/*
 * Builds the presenter for an action that adds a caret in the upHard direction. The builder is
 * configured first, and the returned callback then reads the editor viewport and calls addCaret
 * inside mutate.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.Presenter
import noria.model.components.editor.addCaret
import noria.model.components.editor.upHard

internal object AddCursorAboveAction : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    buildAction.allowSupervisor()

    buildAction.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
    buildAction.nameAliases("Add Cursor Above", "Add Multi-Caret Above", "Add Multi-Cursor Above")

    // The key is registered on the builder before the callback is built, and its value is looked
    // up only when the callback runs.
    val editorViewportKey = buildAction.optional(CommonDataKeys.editorViewport)

    return buildAction.readEditorCallback {
      val editorViewport = getValue(editorViewportKey)
      mutate {
        addCaret(upHard, editorViewport)
      }
    }
  }
}
