/*
 * Registers the click-with-selection action. It reads one required target offset and five optional
 * values, picks a selection expansion mode from them, and then, inside mutate, rebases the offsets
 * onto the current document and calls clickAtOffset with the camel-humps setting. Missing optional
 * values fall back to false, zero or an empty list.
 */
package fleet.frontend.editor.actions

import andel.operation.rebaseOrNull
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.settings.queryFrontendSettings
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.ExpandSelectionMode
import noria.model.components.editor.clickAtOffset

object SetCaretWithSelectionActionBuilder : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    builder.allowSupervisor()
    builder.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)

    val targetOffsetKey = builder.required(CommonDataKeys.targetOffset)
    val addCaretModeKey = builder.optional(CommonDataKeys.addCaretMode)
    val editorEntityKey = builder.optional(FleetDataKeys.editorEntity)
    val originOffsetKey = builder.optional(CommonDataKeys.originOffset)
    val clickCountKey = builder.optional(CommonDataKeys.clickCount)
    val originalCaretPositionsKey = builder.optional(CommonDataKeys.originalCaretPositions)

    builder.shortcut(CommonTrigger.SetCaretWithSelection)
    builder.nameAliases(
      "Move Caret with Selection",
      "Set Cursor Offset and Select Text",
      "Move Cursor with Selection")

    return builder.readEditorCallback {
      val editorEntity = getValue(editorEntityKey)
      // A missing mode and an explicit false both become false.
      val addCaretMode = getValue(addCaretModeKey) == true
      val caretOffset = getValue(targetOffsetKey)
      val originOffset = getValue(originOffsetKey)
      // A missing click count becomes 0, which matches none of the branches below and so expands
      // by line.
      val clickCount = getValue(clickCountKey) ?: 0
      val originalCaretPositions = getValue(originalCaretPositionsKey) ?: listOf()

      // The click count picks how the selection expands: single click exact, double click word, otherwise line
      val expandSelection = when {
        // Adding a caret takes priority over the click count, so a double click in this mode still
        // gives NONE.
        addCaretMode -> ExpandSelectionMode.NONE
        1 == clickCount -> ExpandSelectionMode.EXACT
        2 == clickCount -> ExpandSelectionMode.WORD
        else -> ExpandSelectionMode.LINE
      }

      mutate {
        val rebasedOffset = caretOffset.rebaseOrNull(document)
        if (rebasedOffset != null) {
          // The rebased origin is clamped to the text length, so an origin past the end becomes
          // charCount; a null origin stays null.
          val rebasedOriginOffset = originOffset?.rebaseOrNull(document)?.coerceAtMost(document.text.charCount)
          clickAtOffset(rebasedOffset, queryFrontendSettings(EditorSettingsKeys.honorCamelHumps), expandSelection, rebasedOriginOffset, addCaretMode, originalCaretPositions)
        }
      }
    }
  }

}
