/*
 * Tests editing in the frontend editor by running registered actions against editors opened inside
 * `frontendTest`: deletes and typing at several carets, typing assists and hooks, read-only files,
 * Cancel and popup closing, popup placement, the soft wrap toggle, and fold and interline
 * entities. Most tests go through `edit`, which opens one text file and hands its single editor to
 * the body, then drive it by command name through `console` or by `performAction` with a data
 * context built by `context`. Entity setup happens inside `change` blocks, and `popup` needs the
 * open `ChangeScope` of such a block. Closes that land later are awaited with `landed` and `gone`.
 */
package fleet.frontend

import andel.editor.Anchor
import andel.editor.Caret
import andel.editor.MultiCaretData
import andel.editor.MutableDocument
import andel.lines.Interline
import andel.lines.LineBasedHeight
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.frontend.actions.DataContext
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.performAction
import fleet.frontend.actions.presentedNames
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.LinesLayoutEntity
import fleet.frontend.editor.actions.EditorTypingHookEntity
import fleet.frontend.editor.actions.TypingHook
import fleet.frontend.editor.components.EditorInputFoldEntity
import fleet.frontend.editor.components.EditorInterlineEntity
import fleet.frontend.editor.components.EditorNotificationEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.EditorProtectedPopup
import fleet.frontend.editor.components.EditorTooltip
import fleet.frontend.editor.components.EntityBasedInputFold
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.editor.components.closeAllPopupsExcept
import fleet.frontend.editor.components.closeAllTooltips
import fleet.frontend.editor.components.showEditorNotification
import fleet.frontend.editor.components.toEditorPopup
import fleet.frontend.editor.layout
import fleet.frontend.editor.newEditor
import fleet.frontend.editor.softWrapEnabled
import fleet.frontend.editor.typing.TypingAssist
import fleet.frontend.editor.typing.TypingAssistsEntity
import fleet.frontend.icons.IconKeys
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import noria.model.CommonDataKeys
import noria.ui.components.PopupDirection
import noria.ui.components.editor.EditorPopup
import noria.ui.components.editor.EditorViewport
import noria.ui.components.editor.mutate
import noria.windowManagement.api.Point
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/** A protected tooltip: no closeAll* call takes it. */
data class ProtectedTip(override val eid: EID) : EditorTooltip, EditorProtectedPopup {
  /**
   * The companion registers the type as a kind of `EditorPopupEntity`, so `popup(ProtectedTip, e)`
   * can create one; its constructor reference wraps a bare `EID`.
   */
  companion object : EntityType<ProtectedTip>(ProtectedTip::class, ::ProtectedTip, EditorPopupEntity)
}

/** The program's own tooltip entities, made by their registered schema. */
object Tooltip : Mixin<EditorTooltip>(EditorTooltip::class, EditorPopupEntity)

class EditingTest {
  /**
   * Runs commands by name; as the asserts show, `run` returns null when the command ran and
   * "nothing to do: <id>" when the action was hidden.
   */
  private val console = TestConsole()

  /** Opens a file with [text] as the program does and runs [body] on its editor. */
  private fun edit(text: String, body: suspend CoroutineScope.(EditorEntity) -> Unit) =
    frontendTest(files = listOf(textFile(text))) { body(EditorEntity.all().single()) }

  private val EditorEntity.text get() = model.editor.document.text.string
  /**
   * Caret offsets in the editor's caret order, as `Long`, which is why the asserts compare against
   * `1L`-style lists.
   */
  private val EditorEntity.offsets get() = model.editor.multiCaret.carets.map { it.offset }
  /**
   * Replaces every caret in one mutation; a two-argument `Caret` selects the text between its
   * offsets in either order, as `Caret(0, 2)` and `Caret(1, 0)` below show.
   */
  private fun EditorEntity.carets(vararg carets: Caret) = model.mutate { multiCaret = MultiCaretData(carets.toList()) }

  /** What a focused editor puts in the data context, with [popup] when one is open. */
  private fun context(e: EditorEntity, popup: EditorPopup? = null): DataContext = mapOf(
    CommonDataKeys.editorModel to e.model, CommonDataKeys.editorViewport to EditorViewport(),
    FleetDataKeys.editorEntity to e, FleetDataKeys.lastEditorEntity to e, CommonDataKeys.editorPopup to popup,
  )

  /**
   * Creates a popup of the given type bound to editor `e`, anchored at offset 0 with a fixed key;
   * it runs only inside an open `change` block.
   */
  private fun <E : EditorPopupEntity> ChangeScope.popup(type: Mixin<E>, e: EditorEntity): E = new(type) {
    it[EditorComponentEntity.EditorAttr] = e
    it[EditorPopupEntity.AnchorAttr] = Anchor(e.model.editor.document, 0)
    it[EditorPopupEntity.PopupKeyAttr] = "test"
  }

  /** What [f] gives once the changes launched so far have landed. */
  private suspend fun <T : Any> landed(f: () -> T?): T = withTimeout(10.seconds) { waitForNotNull(f) }

  /**
   * Maps "none of these exist" to `Unit` and everything else to null, so `landed` returns only
   * once every given popup is deleted.
   */
  private suspend fun gone(vararg popups: EditorPopupEntity) = landed { Unit.takeIf { popups.none { it.exists() } } }

  @Test
  fun `delete, backspace and the line deletes act at every caret`() = edit("one\ntwo\nthree\nfour") { e ->
    e.carets(Caret(2), Caret(6))
    // On "one\ntwo" the carets at 2 and 6 sit after "n" and "w", so both go; the second caret
    // moves from 6 to 4 because one character before it went as well.
    console.run("DeleteBackward")
    assertEquals("oe\nto\nthree\nfour", e.text)
    assertEquals(listOf(1L, 4L), e.offsets)
    console.run("Delete")
    assertEquals("o\nt\nthree\nfour", e.text)
    console.run("editor.deleteToLineStart")
    assertEquals("\n\nthree\nfour", e.text)
    // Both carets are now at offsets 0 and 1, each on an empty line, so both lines go together
    // with their breaks.
    console.run("editor.deleteLine")
    assertEquals("three\nfour", e.text)
    e.carets(Caret(2), Caret(8))
    // In "three\nfour" offset 2 is after "th" and offset 8 after "fo", so "ree" and "ur" are cut.
    console.run("editor.deleteToLineEnd")
    assertEquals("th\nfo", e.text)
    // The last line has no break after it: the one before it goes.
    e.carets(Caret(4))
    console.run("editor.deleteLine")
    assertEquals("th", e.text)
  }

  @Test
  fun `deletes stop at the text's edges, take selections whole and let the assists go first`() = edit("ab(c)") { e ->
    e.carets(Caret(0), Caret(5))
    // The caret at 0 has nothing before it and the one at 5 removes ")"; on the next line the
    // caret at 0 removes "a" and the caret at the end has nothing after it.
    console.run("DeleteBackward")
    assertEquals("ab(c", e.text)
    console.run("DeleteForward")
    assertEquals("b(c", e.text)
    val calls = ArrayList<String>()
    // Backspace between a pair deletes both; delete only looks and declines.
    val pair = TypingAssist { editor, caret, _ ->
      calls.add("backspace")
      // Returns true, and deletes the "(" before and the ")" after the caret, only when both are
      // there; a false result lets the plain delete run, as the last two deletes in this test
      // show.
      val doc = editor.document as MutableDocument
      (doc.text.string.getOrNull(caret.offset.toInt() - 1) == '(' && doc.text.string.getOrNull(caret.offset.toInt()) == ')')
        .also { if (it) doc.replace(caret.offset - 1, caret.offset + 1, "") }
    }
    // Assists take effect once this entity exists, which is why the selection deletes below run
    // after it is created.
    change {
      new(TypingAssistsEntity) {
        it[TypingAssistsEntity.onBackspaceAttr] = listOf(pair)
        it[TypingAssistsEntity.onDeleteAttr] = listOf(TypingAssist { _, _, _ -> calls.add("delete"); false })
      }
    }
    // A selection goes whole in either direction, without the assists.
    e.carets(Caret(0, 2))
    console.run("DeleteBackward")
    assertEquals("c", e.text)
    e.carets(Caret(1, 0))
    console.run("DeleteForward")
    assertEquals("", e.text)
    // Neither selection delete asked the assists.
    assertEquals(emptyList(), calls)
    e.model.mutate { document.insert(0, "x()y") }
    e.carets(Caret(2))
    // On "x()y" the caret at 2 sits between the pair, so the assist removes both; plain backspace
    // would have left "x)y".
    console.run("DeleteBackward")
    assertEquals("xy", e.text)
    // The delete assist records its call and declines, so the normal forward delete removes "y"
    // after the caret at 1.
    console.run("DeleteForward")
    assertEquals("x", e.text)
    assertEquals(listOf("backspace", "delete"), calls)
  }

  @Test
  fun `typing inserts at every caret through the char assists, runs the hooks by priority and adds a history place`() = edit("ab") { e ->
    val order = ArrayList<Int>()
    change {
      // Created in priority order 5, 1, 3, not sorted, so the order check below shows the hooks
      // are sorted by priority rather than by creation.
      for (p in listOf(5, 1, 3)) new(EditorTypingHookEntity) {
        it[EditorTypingHookEntity.priorityAttr] = p
        it[EditorTypingHookEntity.hookAttr] = TypingHook { args -> order.add(p); assertEquals(e, args.editor) }
      }
      // Typing '(' closes the pair and leaves the caret inside it.
      new(TypingAssistsEntity) {
        it[TypingAssistsEntity.onCharAttr] = listOf(TypingAssist { editor, caret, input ->
          (input == '(').also { if (it) { (editor.document as MutableDocument).insert(caret.offset, "()"); editor.currentCaret = Caret(caret.offset + 1) } }
        })
      }
    }
    // The second caret selects "b" (offsets 1 to 2), so typing replaces it while the first caret
    // inserts before it.
    e.carets(Caret(1), Caret(2, 1))
    assertEquals(null, console.run("type x("))
    assertEquals("ax()x()", e.text)
    assertEquals(listOf(3L, 6L), e.offsets)
    // Three hooks each ran once for the whole "type x(" command, not once per character or caret.
    assertEquals(listOf(1, 3, 5), order)
    // A single history place is added, at 6, the second caret's final offset.
    assertEquals(listOf(6L), e.model.editor.historyPlaces.map { it.offset })
    // A control char hides the action: nothing typed, no hooks, no place.
    assertEquals("nothing to do: editor.type", console.run("type a\u0007"))
    assertEquals("ax()x()", e.text)
    // Still only the three calls from the first typing.
    assertEquals(3, order.size)
    assertEquals(1, e.model.editor.historyPlaces.size)
  }

  @Test
  fun `a file without write permission opens read-only and typing shows a notice that Cancel closes`() {
    val file = textFile("locked\n")
    // Read-only for everyone before the editor opens it, so the editor comes up with `writable`
    // false.
    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("r--r--r--"))
    frontendTest(files = listOf(file)) {
      val e = EditorEntity.all().single()
      assertFalse(e.model.editor.writable)
      // ArrowRight moves the caret to 1 first, which is where the notice is anchored.
      console.run("ArrowRight", "type x")
      val notice = landed { EditorNotificationEntity.all().singleOrNull() }
      assertEquals("Read-only file. Changes cannot be made.", notice.text)
      assertEquals(1L, notice.anchor.offset)
      // On a non-writable editor backspace is hidden, not merely ignored.
      assertEquals("nothing to do: DeleteBackward", console.run("DeleteBackward"))
      assertEquals("locked\n", e.text)
      // The notice is removed later, so `gone` waits for the removal to land.
      console.run("Cancel")
      gone(notice)
    }
  }

  @Test
  fun `Cancel hands on past a popup that refuses to close, closes the modals last first, then drops carets`() = edit("one\ntwo") { e ->
    val scope = frontendPluginScope()
    // Three notifications at offset 0 with no point, destructured from the list `change` returns.
    val (a, b, refusing) = change { List(3) { showEditorNotification(e, 0, null, "n$it", IconKeys.locked) } }
    // Only `a` and `b` are modal; Cancel closes them from the end of this list, `b` first.
    change { e.layout!![EditorLayoutEntity.modalEntitiesAttr] = listOf(a, b) }
    e.carets(Caret(0), Caret(4))
    // The popup in the context refuses to close, yet Cancel still reports success because it goes
    // on to close the last modal.
    assertTrue(performAction("Cancel", context(e, refusing.toEditorPopup(scope, onCloseRequested = { false }) {})))
    assertFalse(b.exists())
    assertTrue(a.exists() && refusing.exists())
    assertTrue(performAction("Cancel", context(e)))
    assertFalse(a.exists())
    // Closing a modal leaves both carets alone.
    assertEquals(2, e.offsets.size)
    assertTrue(performAction("Cancel", context(e)))
    // With no modals left Cancel drops the extra caret; the one kept is at 4.
    assertEquals(listOf(4L), e.offsets)
    // One caret and no popups or modals leave Cancel nothing to do, so it reports false.
    assertFalse(performAction("Cancel", context(e)))
    // A popup that accepts closes on ClosePopup as well.
    assertTrue(performAction("ClosePopup", context(e, refusing.toEditorPopup(scope) {})))
    gone(refusing)
  }

  @Test
  fun `closeAllPopups, closeAllTooltips and closeAllPopupsExcept spare protected popups and other editors`() = edit("text") { e ->
    val (elsewhere, notice, tip, guarded) = change {
      // A second editor, whose notification must survive every close on `e`.
      val other = newEditor("other", true, null)
      listOf(popup(EditorNotificationEntity, other), popup(EditorNotificationEntity, e), popup(Tooltip, e), popup(ProtectedTip, e))
    }
    // The predicate spares tooltips; the protected tip survives because it is protected.
    change { closeAllPopupsExcept(e) { it is EditorTooltip } }
    assertFalse(notice.exists())
    assertTrue(tip.exists() && guarded.exists())
    change { closeAllTooltips(e) }
    assertFalse(tip.exists())
    assertTrue(guarded.exists())
    // A fresh unprotected tooltip, so `closeAllPopups` is shown to take tooltips too.
    val again = change { popup(Tooltip, e) }
    change { closeAllPopups(e) }
    assertFalse(again.exists())
    assertTrue(guarded.exists() && elsewhere.exists())
  }

  @Test
  fun `toEditorPopup places by point, else range, else the anchored offset, right to left after the line`() = edit("abcdef") { e ->
    val scope = frontendPluginScope()
    val point = Point(3f, 4f)
    // Both notifications are anchored at offset 3; only the second also carries a point.
    val (atOffset, atPoint) = change { listOf(showEditorNotification(e, 3, null, "o", IconKeys.locked), showEditorNotification(e, 3, point, "p", IconKeys.locked)) }
    val range = EditorPopup.Position.Range(1, 2)
    // A point wins over a given range.
    assertEquals(EditorPopup.Position.AnchorPointOffset(point), atPoint.toEditorPopup(scope, range = range) {}.position)
    // Without a point, a given range wins over the anchor.
    assertEquals(range, atOffset.toEditorPopup(scope, range = range) {}.position)
    e.model.mutate { document.insert(0, "xy") }
    val plain = atOffset.toEditorPopup(scope) {}
    // The anchor followed the two characters inserted at 0, so offset 3 became 5.
    assertEquals(EditorPopup.Position.Offset(5), plain.position)
    assertEquals(PopupDirection.LeftToRight, plain.direction)
    // A popup after the line opens right to left; otherwise left to right.
    assertEquals(PopupDirection.RightToLeft, atOffset.toEditorPopup(scope, postlinePopup = true) {}.direction)
  }

  @Test
  fun `the soft wrap intent names the flip and flips the editor against the default`() = edit("text") { e ->
    val name = { presentedNames("editor.toggleSoftWraps", context(e)).single() }
    assertEquals("Enable Soft Wraps in Current Editor", name())
    assertEquals(null, console.run("Enable Soft Wraps in Current Editor"))
    assertTrue(softWrapEnabled(e))
    assertEquals("Disable Soft Wraps in Current Editor", name())
    // The default turns on: the editor's override now equals it and is inverted.
    console.run("set editor.softWrap true", "Disable Soft Wraps in Current Editor")
    assertFalse(softWrapEnabled(e))
    // The editor's override is stored as a `LinesLayoutEntity`, now one holding false.
    assertFalse(LinesLayoutEntity.all().single().softWrapEnabled)
    // An override against the default goes, leaving the default.
    console.run("Enable Soft Wraps in Current Editor")
    assertTrue(softWrapEnabled(e))
    // The override matched the default, so the entity is removed rather than set to true.
    assertEquals(emptyList(), LinesLayoutEntity.all())
  }

  @Test
  fun `deleting a fold or interline entity unfolds that fold or removes that interline, and the editor takes both`() = frontendTest {
    val e = change { newEditor("text", true, null) }
    val layout = e.layout!!
    val (fold, goneFold, interline) = change {
      val fold = new(EditorInputFoldEntity) { it[EditorInputFoldEntity.FoldIdAttr] = 1L; it[EditorInputFoldEntity.EditorAttr] = e }
      // Its fold is no longer in the layout.
      val goneFold = new(EditorInputFoldEntity) { it[EditorInputFoldEntity.FoldIdAttr] = 2L; it[EditorInputFoldEntity.EditorAttr] = e }
      val interline = new(EditorInterlineEntity) {
        it[EditorInterlineEntity.InterlineIdAttr] = 7L
        it[EditorInterlineEntity.LineBasedHeightAttr] = LineBasedHeight(1f)
        it[EditorInterlineEntity.EditorAttr] = e
      }
      // Both layout folds wrap the same entity, but deleting it unfolds only the one whose id
      // equals the entity's `FoldIdAttr`, 1, leaving fold 3.
      layout[EditorLayoutEntity.foldsAttr] = mapOf(1L to EntityBasedInputFold(1, fold), 3L to EntityBasedInputFold(3, fold))
      layout[EditorLayoutEntity.interlinesAttr] = mapOf(7L to object : Interline {}, 8L to object : Interline {})
      listOf(fold, goneFold, interline)
    }
    // `folded` is read from the keys of `foldsAttr`.
    assertEquals(setOf(1L, 3L), layout.folded)
    change { fold.delete() }
    assertEquals(setOf(3L), layout.folded)
    change { goneFold.delete() }
    // Deleting an entity whose fold id 2 has no layout entry leaves the folds as they were and
    // does not fail.
    assertEquals(setOf(3L), layout.folded)
    change { interline.delete() }
    // Only interline 7, named by the deleted entity's id, leaves the layout.
    assertEquals(setOf(8L), layout.interlines.keys)
    val left = change {
      listOf(new(EditorInputFoldEntity) { it[EditorInputFoldEntity.FoldIdAttr] = 3L; it[EditorInputFoldEntity.EditorAttr] = e },
        new(EditorInterlineEntity) { it[EditorInterlineEntity.InterlineIdAttr] = 8L; it[EditorInterlineEntity.LineBasedHeightAttr] = LineBasedHeight(1f); it[EditorInterlineEntity.EditorAttr] = e })
    }
    // Deleting the editor takes its layout and the fold and interline entities bound to it.
    change { e.delete() }
    assertTrue(left.none { it.exists() } && !layout.exists())
  }
}
