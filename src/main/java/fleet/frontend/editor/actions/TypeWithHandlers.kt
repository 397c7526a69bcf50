/*
 * Runs one combined typing handler for a character at the current caret, and logs a warning naming
 * the handlers and the file when it takes over 100 ms.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableDocument
import andel.editor.TransientEditor
import fleet.frontend.editor.editorconfig.fileAddress
import fleet.frontend.editor.typing.TypingHandler
import kotlin.time.TimeSource

internal suspend fun typeWithHandlers(
  editor: TransientEditor,
  reducedHandler: TypingHandler,
  c: Char,
  applicableHandlers: List<TypingHandler>,
) {
  val beforeHandlerMs = TimeSource.Monotonic.markNow()
    // Only reducedHandler runs here; applicableHandlers appears only in the warning.
    reducedHandler.handleTyping(editor = editor, caretAccessor = editor.currentCaret, input = c)
    if (beforeHandlerMs.elapsedNow().inWholeMilliseconds > 100) {
      editorActionsLogger.warn { "chain of typing handlers took more than 100ms, handlers list=${applicableHandlers}, document=${(editor.document as MutableDocument).fileAddress?.path}" }
    }
}
