package fleet.frontend.editor.typing

import andel.editor.Caret
import andel.editor.MutableDocument
import andel.editor.TextRange
import andel.editor.TransientEditor
import andel.editor.deleteRanges
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional

/** Handles typing [input] at a caret; handlers are chained in front of the plain insert. */
fun interface TypingHandler {
  suspend fun handleTyping(editor: TransientEditor, caretAccessor: Caret, input: Char)
}

/**
 * A language's edit at a caret for typing a char, or for a delete or backspace ([input] null);
 * true when it made the edit, else the next assist or the plain edit runs.
 */
fun interface TypingAssist {
  suspend fun apply(editor: TransientEditor, caret: Caret, input: Char?): Boolean
}

/** Runs this assist in front of [next]. */
fun TypingAssist.before(next: TypingHandler): TypingHandler = TypingHandler { editor, caret, input ->
  if (!apply(editor, caret, input)) next.handleTyping(editor, editor.currentCaret, input)
}

/** A language's typing assists, for chars, deletes and backspaces. */
data class TypingAssistsEntity(override val eid: EID) : Entity {
  val onChar: List<TypingAssist> get() = getOptional(onCharAttr) ?: emptyList()
  val onDelete: List<TypingAssist> get() = getOptional(onDeleteAttr) ?: emptyList()
  val onBackspace: List<TypingAssist> get() = getOptional(onBackspaceAttr) ?: emptyList()

  companion object : EntityType<TypingAssistsEntity>(TypingAssistsEntity::class, ::TypingAssistsEntity) {
    val onCharAttr = optionalTransient<List<TypingAssist>>("onChar")
    val onDeleteAttr = optionalTransient<List<TypingAssist>>("onDelete")
    val onBackspaceAttr = optionalTransient<List<TypingAssist>>("onBackspace")
  }
}

/** Deletes a char at a caret without a selection, letting the assists go first. */
class BackspaceHandler(private val onDelete: List<TypingAssist>, private val onBackspace: List<TypingAssist>) {
  suspend fun handleForward(editor: TransientEditor, caret: Caret) {
    if (onDelete.none { it.apply(editor, editor.currentCaret, null) }) {
      val offset = editor.currentCaret.offset
      deleteRanges(editor.document as MutableDocument, listOf(TextRange(offset, offset + 1)))
    }
  }

  suspend fun handleBackward(editor: TransientEditor, caret: Caret) {
    if (onBackspace.none { it.apply(editor, editor.currentCaret, null) }) {
      val offset = editor.currentCaret.offset
      deleteRanges(editor.document as MutableDocument, listOf(TextRange(offset - 1, offset)))
    }
  }
}
