// Stand-in for the UI toolkit's editor navigation: caret moves, clicks, rectangle selection and the
// line-wise deletes, all computed on the editor's text.
package noria.model.components.editor

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.MultiCaretData
import andel.editor.MutableEditor
import andel.editor.Text
import andel.editor.TextRange
import andel.editor.deleteRanges
import noria.ui.components.editor.EditorViewport
import noria.ui.components.editor.IEditorViewport
import noria.ui.components.editor.columnAt
import noria.ui.components.editor.lineAt
import noria.windowManagement.api.Point
import kotlin.math.max
import kotlin.math.min

/** Where a caret goes; with [extend] the selection's anchor stays where it is. */
fun interface CaretMove {
  fun move(text: Text, caret: Caret, viewport: IEditorViewport?, extend: Boolean): Caret
}

private fun moveTo(caret: Caret, offset: Long, extend: Boolean, column: Int? = null): Caret =
  Caret(offset, if (extend) caret.anchor else offset, column)

private fun vertical(text: Text, caret: Caret, lines: Int, extend: Boolean): Caret {
  val line = text.lineOf(caret.offset)
  val column = caret.column ?: (caret.offset - text.lineStart(line)).toInt()
  val target = (line + lines).coerceIn(0, text.lineCount - 1)
  // At the text's first or last line the caret stays.
  if (target == line) return moveTo(caret, caret.offset, extend, caret.column)
  return moveTo(caret, text.lineStart(target) + min(column, text.lineLength(target)), extend, column)
}

private fun pageLines(viewport: IEditorViewport?): Int = (viewport ?: EditorViewport()).heightInLines

val left = CaretMove { _, c, _, extend ->
  // Without Shift, a selection collapses to its start instead of moving.
  if (!extend && c.hasSelection()) Caret(c.selection.start) else moveTo(c, max(0, c.offset - 1), extend)
}
val right = CaretMove { text, c, _, extend ->
  if (!extend && c.hasSelection()) Caret(c.selection.end) else moveTo(c, min(text.charCount, c.offset + 1), extend)
}
val up = CaretMove { text, c, _, extend -> vertical(text, c, -1, extend) }
val down = CaretMove { text, c, _, extend -> vertical(text, c, 1, extend) }

// By logical lines, which soft wraps would not split.
val upHard = CaretMove { text, c, _, extend -> vertical(text, c, -1, extend) }
val downHard = CaretMove { text, c, _, extend -> vertical(text, c, 1, extend) }
val pageUp = CaretMove { text, c, v, extend -> vertical(text, c, -pageLines(v), extend) }
val pageDown = CaretMove { text, c, v, extend -> vertical(text, c, pageLines(v), extend) }
val home = CaretMove { text, c, _, extend -> moveTo(c, text.lineStart(text.lineOf(c.offset)), extend) }
val end = CaretMove { text, c, _, extend -> moveTo(c, text.lineEnd(text.lineOf(c.offset)), extend) }
val documentStart = CaretMove { _, c, _, extend -> moveTo(c, 0, extend) }
val documentEnd = CaretMove { text, c, _, extend -> moveTo(c, text.charCount, extend) }
val selectAll = CaretMove { text, _, _, _ -> Caret(text.charCount, 0) }

/** Selects the caret's whole lines; once they are, the next line too. */
val expandSelectionLine = CaretMove { text, c, _, _ ->
  Caret(text.nextLineStart(text.lineOf(c.selection.end)), text.lineStart(text.lineOf(c.selection.start)))
}

fun navigateAllCarets(editor: MutableEditor, move: CaretMove, viewport: IEditorViewport? = null, extendSelection: Boolean = false) {
  val mc = editor.multiCaret
  editor.multiCaret = MultiCaretData(mc.carets.map { move.move(editor.document.text, it, viewport, extendSelection) }, mc.primaryIndex)
}

@JvmName("navigateAllCaretsOf")
fun MutableEditor.navigateAllCarets(move: CaretMove, viewport: IEditorViewport? = null, extendSelection: Boolean = false) =
  navigateAllCarets(this, move, viewport, extendSelection)

fun MutableEditor.navigateAllCarets(move: CaretMove, extendSelection: Boolean) = navigateAllCarets(this, move, null, extendSelection)

/** Adds a caret where [move] takes each caret; the primary caret's new one becomes primary. */
fun MutableEditor.addCaret(move: CaretMove, viewport: IEditorViewport?) {
  val mc = multiCaret
  val added = mc.carets.map { move.move(document.text, Caret(it.offset, it.offset, it.column), viewport, false) }
  multiCaret = MultiCaretData(mc.carets + added, mc.carets.size + mc.primaryIndex)
}

enum class ExpandSelectionMode { NONE, EXACT, WORD, LINE }

private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_'

/** Camel humps split words before an upper-case letter that follows a lower-case one or starts a new word. */
private fun isHump(s: String, i: Int): Boolean =
  s[i].isUpperCase() && (!s[i - 1].isUpperCase() || s.getOrNull(i + 1)?.isLowerCase() == true)

private fun wordAt(text: Text, offset: Long, camelHumps: Boolean): TextRange {
  val s = text.string
  var i = offset.toInt()
  if (i !in s.indices || !isWordChar(s[i])) i--
  if (i !in s.indices || !isWordChar(s[i])) return TextRange(offset, offset)
  var start = i
  while (start > 0 && isWordChar(s[start - 1]) && !(camelHumps && isHump(s, start))) start--
  var end = i + 1
  while (end < s.length && isWordChar(s[end]) && !(camelHumps && isHump(s, end))) end++
  return TextRange(start.toLong(), end.toLong())
}

private fun lineAt(text: Text, offset: Long): TextRange = text.lineOf(offset).let { TextRange(text.lineStart(it), text.nextLineStart(it)) }

/**
 * A click at [offset]: the caret goes there, selecting from [origin] (where the press began) by
 * [expandSelection]; with [multicaret] it is added to the carets (the [originalCaretPositions],
 * when given, else the current ones).
 */
fun MutableEditor.clickAtOffset(
  offset: Long,
  honorCamelHumps: Boolean,
  expandSelection: ExpandSelectionMode = ExpandSelectionMode.NONE,
  origin: Long? = null,
  multicaret: Boolean = false,
  originalCaretPositions: List<CaretPosition> = emptyList(),
) {
  val text = document.text
  val target = offset.coerceIn(0, text.charCount)
  val unit: ((Long) -> TextRange)? = when (expandSelection) {
    ExpandSelectionMode.WORD -> { o -> wordAt(text, o, honorCamelHumps) }
    ExpandSelectionMode.LINE -> { o -> lineAt(text, o) }
    else -> null
  }
  val caret = when {
    expandSelection == ExpandSelectionMode.NONE -> Caret(target)
    // A plain selecting click extends from the primary caret's anchor when no press origin is known.
    unit == null -> Caret(target, origin ?: multiCaret.primaryCaret.anchor)
    else -> {
      val from = unit(origin ?: target)
      val to = unit(target)
      val start = min(from.start, to.start)
      val end = max(from.end, to.end)
      if (target < (origin ?: target)) Caret(start, end) else Caret(end, start)
    }
  }
  val others = when {
    !multicaret -> emptyList()
    originalCaretPositions.isNotEmpty() -> originalCaretPositions.map { Caret(it) }
    else -> multiCaret.carets
  }
  multiCaret = MultiCaretData(others + caret)
}

/**
 * One caret per line from the line of [offset] (where the drag began, at [originPoint]) to the line
 * under [targetPoint], each selecting between the two points' columns as far as its line reaches.
 */
fun MutableEditor.selectRectangle(offset: Long, originPoint: Point, targetPoint: Point, viewport: IEditorViewport) {
  val text = document.text
  val fromLine = text.lineOf(offset)
  val toLine = viewport.lineAt(targetPoint).coerceAtMost(text.lineCount - 1)
  val fromColumn = viewport.columnAt(originPoint)
  val toColumn = viewport.columnAt(targetPoint)
  val lines = if (fromLine <= toLine) fromLine..toLine else fromLine downTo toLine
  multiCaret = MultiCaretData(lines.map { line ->
    val start = text.lineStart(line)
    val length = text.lineLength(line)
    Caret(start + min(toColumn, length), start + min(fromColumn, length))
  })
}

private fun MutableEditor.deleteAtCarets(range: (Text, Caret) -> TextRange) {
  val text = document.text
  deleteRanges(document, multiCaret.carets.map { if (it.hasSelection()) it.selection else range(text, it) })
}

/** Deletes each selection, or from each caret to its line's end. */
fun MutableEditor.deleteToLineEnd() = deleteAtCarets { text, c -> TextRange(c.offset, text.lineEnd(text.lineOf(c.offset))) }

/** Deletes each selection, or from each caret's line start to the caret. */
fun MutableEditor.deleteToLineStart() = deleteAtCarets { text, c -> TextRange(text.lineStart(text.lineOf(c.offset)), c.offset) }
