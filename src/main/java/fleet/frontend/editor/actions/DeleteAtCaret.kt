/*
 * Deletes at the current caret: a selection is removed whole; otherwise the backspace handler
 * deletes in one direction, but only if there is text on that side.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableDocument
import andel.editor.TransientEditor
import andel.editor.deleteRanges
import fleet.frontend.editor.typing.BackspaceHandler

internal suspend fun deleteAtCaret(editor: TransientEditor, deleteDirection: DeleteDirection, handler: BackspaceHandler) {
  when {
    editor.currentCaret.hasSelection() -> {
      deleteRanges(editor.document as MutableDocument, listOf(editor.currentCaret.selection))
    }

    else -> when (deleteDirection) {
      DeleteDirection.FORWARD -> if (editor.currentCaret.position.offset < editor.document.text.charCount) {
        handler.handleForward(editor, editor.currentCaret)
      }

      // At offset 0 there is nothing before the caret, so backward deletion does nothing.
      DeleteDirection.BACKWARD -> if (editor.currentCaret.position.offset >= 1) {
        handler.handleBackward(editor, editor.currentCaret)
      }
    }
  }
}
