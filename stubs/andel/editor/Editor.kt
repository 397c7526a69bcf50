// Stand-in for andel.editor: a document's text with its edit log, carets with selections, and the
// editor that owns both. Offsets are chars from the text's start.
package andel.editor

import andel.operation.CapturedOffset
import andel.operation.Edit
import fleet.util.logging.logger
import kotlin.math.max
import kotlin.math.min

class Text(val string: String) {
  val charCount: Long get() = string.length.toLong()

  private val lineStarts: IntArray by lazy {
    (listOf(0) + string.indices.filter { string[it] == '\n' }.map { it + 1 }).toIntArray()
  }

  val lineCount: Int get() = lineStarts.size

  fun lineOf(offset: Long): Int = lineStarts.binarySearch(offset.toInt()).let { if (it >= 0) it else -it - 2 }

  fun lineStart(line: Int): Long = lineStarts[line].toLong()

  /** The start of the next line, or the text's end for the last line. */
  fun nextLineStart(line: Int): Long = if (line + 1 < lineCount) lineStart(line + 1) else charCount

  /** The offset before the line's break. */
  fun lineEnd(line: Int): Long = if (line + 1 < lineCount) lineStart(line + 1) - 1 else charCount

  fun lineLength(line: Int): Int = (lineEnd(line) - lineStart(line)).toInt()

  override fun toString(): String = string
}

data class TextRange(val start: Long, val end: Long) {
  fun isEmpty(): Boolean = start == end
}

interface Document {
  val text: Text

  /** The number of edits so far; captured offsets are rebased from theirs. */
  val version: Int

  fun editsSince(version: Int): List<Edit>
}

class MutableDocument(text: String) : Document {
  override var text: Text = Text(text)
    private set
  private val log = ArrayList<Edit>()

  override val version: Int get() = log.size

  override fun editsSince(version: Int): List<Edit> = log.subList(version, log.size).toList()

  fun replace(start: Long, end: Long, replacement: String) {
    text = Text(text.string.replaceRange(start.toInt(), end.toInt(), replacement))
    log.add(Edit(start, end - start, replacement.length.toLong()))
  }

  fun insert(offset: Long, s: String) = replace(offset, offset, s)
}

/** Deletes the ranges, overlapping ones once, from the last so the earlier ones stay put. */
fun deleteRanges(document: MutableDocument, ranges: List<TextRange>) {
  val merged = ArrayList<TextRange>()
  for (r in ranges.filterNot { it.isEmpty() }.sortedBy { it.start }) {
    val last = merged.lastOrNull()
    if (last != null && r.start <= last.end) merged[merged.lastIndex] = TextRange(last.start, max(last.end, r.end))
    else merged.add(r)
  }
  merged.asReversed().forEach { document.replace(it.start, it.end, "") }
}

/** A value kept in step with a document's edits, rebased when read. */
internal class Rebased<T>(private val document: Document, private var value: T, private val rebase: (T, List<Edit>) -> T) {
  private var version = document.version

  fun get(): T {
    if (version != document.version) {
      value = rebase(value, document.editsSince(version))
      version = document.version
    }
    return value
  }

  fun set(v: T) {
    value = v
    version = document.version
  }
}

/** An offset that follows the edits of [document]; deleted text takes it to the deletion's start. */
class Anchor(document: Document, offset: Long) {
  private val at = Rebased(document, offset) { o, edits -> edits.fold(o) { acc, e -> e.rebase(acc) } }

  val offset: Long get() = at.get()
}

data class CaretPosition(val offset: Long)

/**
 * A caret at [position] whose selection runs to [anchor]; [column] is the column that vertical
 * moves keep aiming at across shorter lines.
 */
data class Caret(val position: CaretPosition, val anchor: Long = position.offset, val column: Int? = null) {
  constructor(offset: Long, anchor: Long = offset, column: Int? = null) : this(CaretPosition(offset), anchor, column)

  val offset: Long get() = position.offset

  val selection: TextRange get() = TextRange(min(offset, anchor), max(offset, anchor))

  fun hasSelection(): Boolean = offset != anchor

  fun rebase(edits: List<Edit>): Caret =
    if (edits.isEmpty()) this
    else Caret(edits.fold(offset) { o, e -> e.rebase(o) }, edits.fold(anchor) { o, e -> e.rebase(o) })
}

/** The carets, ordered by offset; carets that meet are merged into one, keeping the primary. */
class MultiCaretData(carets: List<Caret>, primaryIndex: Int = carets.lastIndex) {
  val carets: List<Caret>
  val primaryIndex: Int

  init {
    val merged = ArrayList<Caret>()
    var primary = 0
    for (i in carets.indices.sortedBy { carets[it].selection.start }) {
      val c = carets[i]
      val last = merged.lastOrNull()
      if (last != null && (c.selection.start < last.selection.end || c.offset == last.offset)) merged[merged.lastIndex] = union(last, c)
      else merged.add(c)
      if (i == primaryIndex) primary = merged.lastIndex
    }
    this.carets = merged
    this.primaryIndex = primary
  }

  val primaryCaret: Caret get() = carets[primaryIndex]

  private fun union(a: Caret, b: Caret): Caret {
    val start = min(a.selection.start, b.selection.start)
    val end = max(a.selection.end, b.selection.end)
    // The merged selection keeps the direction of the first one that has a selection.
    val backward = if (a.hasSelection()) a.offset < a.anchor else b.offset < b.anchor
    val offset = if (backward) start else end
    // The caret that ends where the merged one does keeps aiming at its column.
    return Caret(offset, if (backward) end else start, listOf(a, b).firstOrNull { it.offset == offset }?.column)
  }

  override fun toString(): String = "MultiCaretData($carets, primary=$primaryIndex)"

  companion object {
    val logger = logger<MultiCaretData>()
  }
}

/** The editor's model: its document and carets, which follow every edit of the document. */
class MutableEditor(val document: MutableDocument, val writable: Boolean) {
  private val carets = Rebased(document, MultiCaretData(listOf(Caret(0L)))) { mc, edits ->
    MultiCaretData(mc.carets.map { it.rebase(edits) }, mc.primaryIndex)
  }

  var multiCaret: MultiCaretData
    get() = carets.get()
    set(value) = carets.set(value)

  /** Where the user has been, for navigating back. */
  val historyPlaces = ArrayList<CapturedOffset>()
}

/** One caret's view of the editor while an edit is made at it; the caret follows the edits. */
class TransientEditor(val document: Document, caret: Caret) {
  private val caret = Rebased(document, caret) { c, edits -> c.rebase(edits) }

  var currentCaret: Caret
    get() = caret.get()
    set(value) = caret.set(value)
}

/** One caret at the end of each line each caret's selection touches. */
fun MutableEditor.addCaretPerSelectedLine() {
  val text = document.text
  multiCaret = MultiCaretData(multiCaret.carets.flatMap { c ->
    val first = text.lineOf(c.selection.start)
    // A selection ending at a line's start doesn't take that line.
    val last = text.lineOf(c.selection.end).let { if (c.hasSelection() && text.lineStart(it) == c.selection.end) it - 1 else it }
    (first..last).map { Caret(text.lineEnd(it)) }
  })
}

fun MutableEditor.dropAllSelections() {
  multiCaret = multiCaret.let { mc -> MultiCaretData(mc.carets.map { Caret(it.offset) }, mc.primaryIndex) }
}

fun MutableEditor.dropMultiCaret() {
  multiCaret = MultiCaretData(listOf(multiCaret.primaryCaret))
}
