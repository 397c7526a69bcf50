/*
 * Tests caret movement, selection and multi-caret commands on one four-line text, run by command
 * name through a `TestConsole` or by `performAction` with a hand-built data context. `shown`
 * renders the editor's carets and selections into the text so each state is checked as one string.
 * `perform` adds a viewport two lines high, which sets how far the page moves go; the test without
 * a viewport uses `performAction` directly. Click tests use offsets captured before an edit to
 * show how they are rebased onto the current text.
 */
package fleet.frontend

import andel.operation.CapturedOffset
import andel.operation.capture
import fleet.common.document.EditorEntity
import fleet.frontend.actions.performAction
import noria.model.CommonDataKeys
import noria.model.DataKey
import noria.ui.components.editor.EditorViewport
import noria.ui.components.editor.mutate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EditorCaretsTest {
  // Offsets: "abc" 0-3, the empty line 4, "hello fooBar" 5-17, "end" 18-21.
  private val text = "abc\n\nhello fooBar\nend"

  /**
   * Each test opens only the text file and gets its own console running inside the `frontendTest`
   * scope.
   */
  private fun editorTest(body: suspend TestConsole.() -> Unit) = frontendTest(files = listOf(textFile(text))) { TestConsole().body() }

  /**
   * Looked up on every access; `single()` throws unless exactly one editor is open.
   */
  private val model get() = EditorEntity.all().single().model

  /** The text with `|` at each caret and `[` `]` around each selection, as the console shows it. */
  private fun shown(): String {
    // Each caret gives "|" at its offset and, when it has a selection, "[" at its start and "]" at
    // its end; ties on one offset sort as "]" then "|" then "[".
    val marks = model.editor.multiCaret.carets.flatMap { c ->
      listOfNotNull(c.offset to "|", (c.selection.start to "[").takeIf { c.hasSelection() }, (c.selection.end to "]").takeIf { c.hasSelection() })
    }.sortedWith(compareBy({ it.first }, { "]|[".indexOf(it.second) }))
    // Inserts from the highest offset down so each insert leaves the lower offsets valid; a caret
    // at 2 selecting 1..2 inserts "|" at 2, then "]" at 2 before it, then "[" at 1, giving
    // "a[b]|c".
    return marks.asReversed().fold(StringBuilder(model.editor.document.text.string)) { s, (o, m) -> s.insert(o.toInt(), m) }.toString()
  }

  /** Performs [command] through the registered actions, in a viewport two lines high. */
  private suspend fun perform(command: String, vararg extra: Pair<DataKey<*>, Any?>): Boolean =
    performAction(command, mapOf(CommonDataKeys.editorModel to model, CommonDataKeys.editorViewport to EditorViewport(heightInLines = 2), *extra))

  @Test
  fun `arrows, Home, pages and document moves take the caret`() = editorTest {
    // Two right moves reach 2; down lands at 4 because the empty line has no column 2.
    run("ArrowRight", "ArrowRight", "ArrowDown")
    assertEquals("abc\n|\nhello fooBar\nend", shown())
    // The column is kept across the empty line.
    run("ArrowDown")
    assertEquals("abc\n\nhe|llo fooBar\nend", shown())
    run("Home")
    assertEquals("abc\n\n|hello fooBar\nend", shown())
    run("Move Cursor to Document End")
    assertEquals("abc\n\nhello fooBar\nend|", shown())
    // A page is the viewport's height.
    perform("PageUp")
    // From the last line to the empty line, two lines up, as the two-line viewport sets.
    assertEquals("abc\n|\nhello fooBar\nend", shown())
    perform("PageDown")
    assertEquals("abc\n\nhello fooBar\nend|", shown())
    run("Move Cursor to Document Start")
    assertEquals("|abc\n\nhello fooBar\nend", shown())
  }

  @Test
  fun `Shift moves, select all, select line and rectangle extend selections`() = editorTest {
    // The selection keeps its start at 1 while each Shift move carries the caret.
    run("ArrowRight", "ShiftArrowRight")
    assertEquals("a[b]|c\n\nhello fooBar\nend", shown())
    run("ShiftArrowDown", "ShiftArrowDown")
    assertEquals("a[bc\n\nhe]|llo fooBar\nend", shown())
    run("ShiftHome")
    assertEquals("a[bc\n\n]|hello fooBar\nend", shown())
    run("ShiftEnd")
    assertEquals("a[bc\n\nhello fooBar]|\nend", shown())
    // The caret goes to 0 and the selection's start stays at 1, so the selection is now 0..1.
    run("Move Cursors to Document Start with Selection")
    assertEquals("|[a]bc\n\nhello fooBar\nend", shown())
    // Already on the first line, so the selection does not change.
    run("ShiftArrowUp")
    assertEquals("|[a]bc\n\nhello fooBar\nend", shown())
    run("Move Cursors to Document End with Selection")
    assertEquals("a[bc\n\nhello fooBar\nend]|", shown())
    perform("ShiftPageUp")
    assertEquals("a[bc\n]|\nhello fooBar\nend", shown())
    // Without Shift a selection collapses to its start.
    run("ArrowLeft", "SelectLine")
    assertEquals("[abc\n]|\nhello fooBar\nend", shown())
    run("SelectLine")
    assertEquals("[abc\n\n]|hello fooBar\nend", shown())
    run("SelectAll")
    assertEquals("[abc\n\nhello fooBar\nend]|", shown())
    // Columns 1 to 2 of every line; the empty line gets a caret without a selection.
    run("rect 1 20")
    assertEquals("a[b]|c\n|\nh[e]|llo fooBar\ne[n]|d", shown())
    // The same rectangle dragged the other way puts each caret at column 1.
    run("rect 20 1")
    assertEquals("a|[b]c\n|\nh|[e]llo fooBar\ne|[n]d", shown())
  }

  @Test
  fun `carets are added above, below and at line ends, and Cancel drops them, then the selection`() = editorTest {
    // The added carets land at 4, since the empty line is shorter, and at 7, keeping column 2.
    run("ArrowRight", "ArrowRight", "Add Cursor Below", "Add Cursor Below")
    assertEquals("ab|c\n|\nhe|llo fooBar\nend", shown())
    run("ArrowRight")
    assertEquals("abc|\n\n|hel|lo fooBar\nend", shown())
    // The new caret is at 4; it is the one that survives Cancel, moved to 5 by the Shift move.
    run("Add Cursor Above")
    assertEquals("abc|\n|\n|hel|lo fooBar\nend", shown())
    run("ShiftArrowRight", "Cancel")
    // The primary caret stays, with its selection.
    assertEquals("abc\n[\n]|hello fooBar\nend", shown())
    run("Cancel")
    assertEquals("abc\n\n|hello fooBar\nend", shown())
    // With one caret and no selection both are hidden.
    assertEquals("nothing to do: Cancel", run("Cancel"))
    assertEquals("nothing to do: Drop Cursors", run("Drop Cursors"))
    assertEquals("nothing to do: Clear Selection", run("Clear Selection"))
    // The selection runs from 2 to 20 across all four lines, and the added carets go to each
    // line's end, including 21 past the selection's end.
    run("select 2 20", "Add Cursors to Ends of Selected Lines")
    assertEquals("abc|\n|\nhello fooBar|\nend|", shown())
    // Clearing the selection drops the extra carets too.
    run("Clear Selection")
    assertEquals("abc\n\nhello fooBar\nend|", shown())
  }

  @Test
  fun `clicks set, add and select by count, on offsets rebased onto the current text`() = editorTest {
    // A plain click replaces all carets with one at the offset; "add" keeps the others.
    run("click 7")
    assertEquals("abc\n\nhe|llo fooBar\nend", shown())
    run("click 1 add")
    assertEquals("a|bc\n\nhe|llo fooBar\nend", shown())
    // A double click selects the word, 11 to 17, with the caret at its end.
    run("click 13 2")
    assertEquals("abc\n\nhello [fooBar]|\nend", shown())
    // With camel humps on, the same double click stops at the hump, 11 to 14.
    run("set editor.honorCamelHumps true", "click 13 2")
    assertEquals("abc\n\nhello [foo]|Bar\nend", shown())
    run("click 15 2")
    assertEquals("abc\n\nhello foo[Bar]|\nend", shown())
    run("click 8 3")
    assertEquals("abc\n\n[hello fooBar\n]|end", shown())
    run("click 4 3")
    assertEquals("abc\n[\n]|hello fooBar\nend", shown())
    run("select 9 2")
    assertEquals("ab|[c\n\nhell]o fooBar\nend", shown())
    // Both offsets are captured against the current text version, before the edit.
    val inDeleted = model.editor.document.capture(7)
    val after = model.editor.document.capture(13)
    // Deletes "hell": offset 7 falls inside the removed text, and 13 moves back 4 to 9.
    model.mutate { document.replace(5, 9, "") }
    // An offset whose text is gone does nothing; one after it follows the edit.
    perform("SetCaret", CommonDataKeys.targetOffset to inDeleted, CommonDataKeys.addCaretMode to false)
    assertEquals("ab|[c\n\n]o fooBar\nend", shown())
    perform("SetCaret", CommonDataKeys.targetOffset to after, CommonDataKeys.addCaretMode to false)
    assertEquals("abc\n\no fo|oBar\nend", shown())
    perform("SetCaretWithSelection", CommonDataKeys.targetOffset to inDeleted, CommonDataKeys.clickCount to 1, CommonDataKeys.addCaretMode to false)
    assertEquals("abc\n\no fo|oBar\nend", shown())
    // The origin is capped at the text's end.
    val past = CapturedOffset(99, model.editor.document.version)
    // The text is now 17 characters long, so origin 99 becomes 17 and the selection is 9..17.
    perform("SetCaretWithSelection", CommonDataKeys.targetOffset to after, CommonDataKeys.originOffset to past, CommonDataKeys.clickCount to 1, CommonDataKeys.addCaretMode to false)
    assertEquals("abc\n\no fo|[oBar\nend]", shown())
  }

  @Test
  fun `clicks need only their target offset`() = editorTest {
    run("click 0", "click 1 add")
    // No add-caret mode is given, so the two carets are replaced by one.
    perform("SetCaret", CommonDataKeys.targetOffset to model.editor.document.capture(8))
    assertEquals("abc\n\nhel|lo fooBar\nend", shown())
    // Without add-caret mode the click count expands the selection; without a count, by line.
    perform("SetCaretWithSelection", CommonDataKeys.targetOffset to model.editor.document.capture(13), CommonDataKeys.clickCount to 2)
    assertEquals("abc\n\nhello [fooBar]|\nend", shown())
    perform("SetCaretWithSelection", CommonDataKeys.targetOffset to model.editor.document.capture(8), CommonDataKeys.addCaretMode to false)
    assertEquals("abc\n\n[hello fooBar\n]|end", shown())
  }

  @Test
  fun `Shift up and down and delete line run without a viewport`() = editorTest {
    val context = mapOf<DataKey<*>, Any?>(CommonDataKeys.editorModel to model)
    run("click 7")
    // With no viewport the move still works: up from 7 lands at 4, selecting 4..7.
    assertTrue(performAction("ShiftArrowUp", context))
    assertEquals("abc\n|[\nhe]llo fooBar\nend", shown())
    assertTrue(performAction("ShiftArrowDown", context) && performAction("ShiftArrowDown", context))
    assertEquals("abc\n\nhe[llo fooBar\nen]|d", shown())
    // Both selected lines go, with the break before them, since the selection reaches the last
    // line.
    assertTrue(performAction("editor.deleteLine", context))
    assertEquals("abc\n", model.editor.document.text.string)
  }

  @Test
  fun `a caret at the text's start or end stays, and empty lines have nothing to select`() = editorTest {
    // At offset 0 every move leftwards or upwards leaves the caret where it is, and no selection
    // appears.
    run("ArrowLeft", "ArrowUp", "ShiftArrowLeft", "ShiftArrowUp", "Home", "ShiftHome")
    assertEquals("|abc\n\nhello fooBar\nend", shown())
    perform("PageUp")
    assertEquals("|abc\n\nhello fooBar\nend", shown())
    run("Move Cursor to Document End", "ArrowRight", "ArrowDown", "ShiftArrowRight", "ShiftArrowDown", "ShiftEnd")
    assertEquals("abc\n\nhello fooBar\nend|", shown())
    perform("PageDown")
    assertEquals("abc\n\nhello fooBar\nend|", shown())
    run("click 4", "ShiftEnd", "ShiftHome")
    assertEquals("abc\n|\nhello fooBar\nend", shown())
    // A double click on the empty line selects nothing; SelectLine then takes its break.
    run("click 4 2")
    assertEquals("abc\n|\nhello fooBar\nend", shown())
    run("SelectLine")
    assertEquals("abc\n[\n]|hello fooBar\nend", shown())
  }

  @Test
  fun `carets that meet merge, keeping the column they aim at`() = editorTest {
    // Both carets reach 0 and merge into one.
    run("click 0", "click 1 add", "ArrowLeft")
    assertEquals("|abc\n\nhello fooBar\nend", shown())
    // Selections 0..3 and 2..3 overlap and merge into 0..3.
    run("click 0", "click 2 add", "ShiftEnd")
    assertEquals("[abc]|\n\nhello fooBar\nend", shown())
    // The third added caret lands at 20, column 2 again, although the empty line in between has no
    // column 2.
    run("click 2", "Add Cursor Below", "Add Cursor Below", "Add Cursor Below")
    assertEquals("ab|c\n|\nhe|llo fooBar\nen|d", shown())
    run("Move Cursor to Document Start")
    assertEquals("|abc\n\nhello fooBar\nend", shown())
  }
}
