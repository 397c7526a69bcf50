// Stand-in for andel.operation: the edits a document went through, and offsets captured against
// one version of it that are carried over those edits.
package andel.operation

import andel.editor.Document

/** One replacement: [removed] chars at [offset] gave way to [inserted] chars. */
data class Edit(val offset: Long, val removed: Long, val inserted: Long) {
  /** Where [o] goes; null when the edit removed the text around it. Text inserted at [o] lands before it. */
  fun rebaseOrNull(o: Long): Long? = when {
    o < offset || (o == offset && removed > 0) -> o
    o >= offset + removed -> o - removed + inserted
    else -> null
  }

  /** Like [rebaseOrNull], but an offset in removed text goes to where the text was. */
  fun rebase(o: Long): Long = rebaseOrNull(o) ?: offset
}

/** An offset into the document as it was at [version]. */
data class CapturedOffset(val offset: Long, val version: Int)

fun Document.capture(offset: Long): CapturedOffset = CapturedOffset(offset, version)

/** The captured offset in the current text, or null when its place was deleted since. */
fun CapturedOffset.rebaseOrNull(document: Document): Long? =
  document.editsSince(version).fold(offset as Long?) { o, edit -> o?.let(edit::rebaseOrNull) }
