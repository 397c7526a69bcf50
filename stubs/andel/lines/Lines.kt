// Stand-in for andel.lines: the kinds of things an editor lays out between and beside its lines.
package andel.lines

interface Fold {
  val defaultFolded: Boolean
  val focusable: Boolean
}

interface Interline

interface Inlay

interface GutterWidget

/** A height measured in lines of text. */
data class LineBasedHeight(val lines: Float)
