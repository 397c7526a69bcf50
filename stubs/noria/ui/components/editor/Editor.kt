// Stand-in for the UI toolkit's editor component: the model an editor view edits, its viewport
// (page height and point-to-position mapping) and the popups shown over it.
package noria.ui.components.editor

import andel.editor.MutableEditor
import androidx.compose.ui.unit.DpOffset
import fleet.util.openmap.BoundedOpenMap
import noria.ClosureContext
import noria.NoriaContext
import noria.model.ActionOwnerId
import noria.ui.components.PopupDirection
import noria.ui.components.PopupFocusPolicy
import noria.ui.components.PopupPlace
import noria.ui.core.OverlayHostKey
import noria.windowManagement.api.Point
import kotlin.math.roundToInt

class EditorModel(val editor: MutableEditor)

/** Edits the model; one edit at a time, so the carets never see half an edit. */
fun EditorModel.mutate(body: MutableEditor.() -> Unit) = synchronized(editor) { editor.body() }

/** Domain of the per-editor values handed to renderers. */
interface EditorData

/** The visible part of an editor: lines of a fixed height, chars of a fixed width, from the text's top-left. */
interface IEditorViewport {
  val heightInLines: Int
  val charWidth: Float
  val lineHeight: Float
}

data class EditorViewport(
  override val heightInLines: Int = 20,
  override val charWidth: Float = 8f,
  override val lineHeight: Float = 16f,
) : IEditorViewport

fun IEditorViewport.lineAt(point: Point): Int = (point.y / lineHeight).toInt().coerceAtLeast(0)

fun IEditorViewport.columnAt(point: Point): Int = (point.x / charWidth).roundToInt().coerceAtLeast(0)

/** Chars that typing inserts: printable ones, tab and line break. */
fun isAcceptable(c: Char): Boolean = c == '\n' || c == '\t' || !c.isISOControl()

class EditorPopup(
  val position: Position,
  val popupKey: String,
  val actionOwner: ActionOwnerId,
  /** True when the popup handled the request to close. */
  val onCloseRequested: () -> Boolean,
  val focusPolicy: PopupFocusPolicy,
  val place: PopupPlace,
  val adjustPoint: NoriaContext.(DpOffset, BoundedOpenMap<EditorData, Any?>) -> DpOffset,
  val direction: PopupDirection,
  val triggerCloseOnOutsideClick: Boolean,
  val postlinePopup: Boolean,
  val consumePointerInputEvents: Boolean,
  val overlayHostKey: OverlayHostKey,
  val onPopupPlace: ((ClosureContext, PopupPlace) -> Unit)?,
  val render: NoriaContext.() -> Unit,
) {
  sealed interface Position {
    data class AnchorPointOffset(val point: Point) : Position
    data class Range(val start: Long, val end: Long) : Position
    data class Offset(val offset: Long) : Position
  }
}
