package fleet.frontend.editor.actions

import andel.editor.MutableDocument
import andel.editor.MutableEditor
import andel.editor.MultiCaretData
import andel.editor.TextRange
import andel.editor.TransientEditor
import andel.editor.deleteRanges
import andel.operation.capture
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.EditorEntity
import fleet.frontend.editor.typing.BackspaceHandler
import fleet.frontend.editor.typing.TypingAssistsEntity
import fleet.frontend.editor.typing.TypingHandler
import fleet.frontend.editor.typing.before
import fleet.util.logging.KLogger
import kotlinx.serialization.builtins.serializer
import noria.ui.components.editor.IEditorViewport
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

internal val editorActionsLogger = KLogger("fleet.frontend.editor.actions")

enum class DeleteDirection { FORWARD, BACKWARD }

/** Whether typing at one caret changed the text. */
enum class TypingResult { Typed, NotTyped }

/**
 * Runs a handler from the editor's non-suspending edit. Handlers only suspend to wait for other
 * work, which edits never do, so one that suspends is a bug.
 */
private fun <T> runNow(block: suspend () -> T): T {
  var result: Result<T>? = null
  block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
  return checkNotNull(result) { "an editor handler suspended" }.getOrThrow()
}

/** Runs [body] at each caret in turn; each caret follows the edits made at the others. */
private fun <R> MutableEditor.atEachCaret(body: (TransientEditor) -> R): List<R> {
  val start = multiCaret
  val editors = start.carets.map { TransientEditor(document, it) }
  val results = editors.map(body)
  multiCaret = MultiCaretData(editors.map { it.currentCaret }, start.primaryIndex)
  return results
}

/** Deletes a char (or the selection) at every caret, letting the delete and backspace assists go first. */
fun MutableEditor.delete(direction: DeleteDirection) {
  val assists = TypingAssistsEntity.all()
  val handler = BackspaceHandler(assists.flatMap(TypingAssistsOnDelete), assists.flatMap(TypingAssistsOnBackspace))
  atEachCaret { runNow { deleteAtCaret(it, direction, handler) } }
}

@JvmName("deleteIn")
fun delete(editor: MutableEditor, direction: DeleteDirection) = editor.delete(direction)

/** Deletes the lines each caret or selection touches, with their line breaks. */
fun MutableEditor.deleteLine(viewport: IEditorViewport?) {
  val text = document.text
  deleteRanges(document, multiCaret.carets.map { c ->
    val first = text.lineOf(c.selection.start)
    // A selection ending at a line's start doesn't take that line.
    val last = text.lineOf(c.selection.end).let { if (c.hasSelection() && text.lineStart(it) == c.selection.end) it - 1 else it }
    // The last line has no break after it, so the one before it goes.
    if (last == text.lineCount - 1 && first > 0) TextRange(text.lineStart(first) - 1, text.charCount)
    else TextRange(text.lineStart(first), text.nextLineStart(last))
  })
}

/**
 * Types [text] at every caret, replacing selections; with [contentAssist] the language typing
 * assists for chars run in front of the plain insert.
 */
fun MutableEditor.type(text: String, contentAssist: Boolean): List<TypingResult> {
  val insert = TypingHandler { editor, caret, input -> (editor.document as MutableDocument).insert(caret.offset, input.toString()) }
  val assists = if (contentAssist) TypingAssistsEntity.all().flatMap(LanguageTypingAssists) else emptyList()
  val handlers = assists.foldRight(listOf(insert)) { assist, chain -> listOf(assist.before(chain.first())) + chain }
  return atEachCaret { editor ->
    val before = document.version
    if (editor.currentCaret.hasSelection()) deleteRanges(document, listOf(editor.currentCaret.selection))
    text.forEach { c -> runNow { typeWithHandlers(editor, handlers.first(), c, handlers) } }
    if (document.version != before) TypingResult.Typed else TypingResult.NotTyped
  }
}

/** Remembers where the primary caret is, as a place to navigate back to. */
fun MutableEditor.addHistoryPlace() {
  historyPlaces.add(document.capture(multiCaret.primaryCaret.offset))
}

interface TypingHookArgumentsProvider {
  val typedText: String
  val editor: EditorEntity
}

class TypingHookArgumentsProviderImpl(override val typedText: String, override val editor: EditorEntity) : TypingHookArgumentsProvider

fun interface TypingHook {
  fun onTyping(args: TypingHookArgumentsProvider)
}

/** Runs [hook] after text is typed into an editor; lower [priority] first. */
data class EditorTypingHookEntity(override val eid: EID) : Entity {
  val priority: Int by priorityAttr
  val hook: TypingHook by hookAttr

  companion object : EntityType<EditorTypingHookEntity>(EditorTypingHookEntity::class, ::EditorTypingHookEntity) {
    val priorityAttr = requiredValue("priority", Int.serializer())
    val hookAttr = requiredTransient<TypingHook>("hook")
  }
}
