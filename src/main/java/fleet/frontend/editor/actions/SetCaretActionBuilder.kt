/*
 * Registers the set-caret action with tags, a shortcut and aliases, then declares one required
 * target offset and two optional keys and hands them to CaretAtOffsetCallback, which does the
 * caret work.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

object SetCaretActionBuilder : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    builder.allowSupervisor()

    builder.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
    builder.shortcut(CommonTrigger.SetCaret)

    builder.nameAliases(
      "Move Caret to Offset",
      "Set Cursor Offset",
      "Move Cursor"
    )

    val targetOffsetKey = builder.required(CommonDataKeys.targetOffset)
    // These keys are optional, so the action can run without an add-caret mode or an editor
    // entity; CaretAtOffsetCallback receives the keys themselves, not their values.
    val addCaretModeKey = builder.optional(CommonDataKeys.addCaretMode)
    val editorEntityKey = builder.optional(FleetDataKeys.editorEntity)

    return builder.readEditorCallback(performEditor = CaretAtOffsetCallback(targetOffsetKey, addCaretModeKey, editorEntityKey))
  }
}
