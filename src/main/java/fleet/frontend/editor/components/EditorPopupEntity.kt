/*
 * Builds editor popups from popup entities and closes the popups attached to an editor inside a
 * database change. toEditorPopup turns an entity into an EditorPopup whose render callback gets
 * that same entity back. The three closing helpers all go through closeAllPopupsExcept, which
 * never closes EditorProtectedPopup entities.
 */
package fleet.frontend.editor.components

import androidx.compose.ui.unit.DpOffset

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.common.document.EditorEntity
import fleet.frontend.actions.entity
import fleet.frontend.editor.EditorComponentEntity
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.BoundedOpenMap

import noria.ClosureContext
import noria.NoriaContext
import noria.model.ActionOwnerId
import noria.ui.components.PopupDirection
import noria.ui.components.PopupFocusPolicy
import noria.ui.components.PopupPlace
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorPopup
import noria.ui.core.MainOverlayHost
import noria.ui.core.OverlayHostKey

/**
 * The position is chosen in this order: the entity's point if it is non-null, else range, else an
 * Offset at offset, which defaults to the anchor's offset. For example, with point and range both
 * null and the anchor at 42, the result is Offset(42). Setting postlinePopup also switches the
 * direction to RightToLeft. The default close handler schedules close() asynchronously and returns
 * true right away.
 */
fun <T : EditorPopupEntity> T.toEditorPopup(
  pluginScope: PluginScope,
  onCloseRequested: () -> Boolean = {
    pluginScope.changeAsync { close() }
    true
  },
  offset: Long = anchor.offset,
  range: EditorPopup.Position.Range? = null,
  focusBehavior: PopupFocusPolicy = PopupFocusPolicy.Modal,
  position: PopupPlace = PopupPlace.Bottom,
  triggerCloseOnOutsideClick: Boolean = false,
  postlinePopup: Boolean = false,
  consumePointerInputEvents: Boolean = true,
  overlayHostKey: OverlayHostKey = MainOverlayHost,
  onPopupPlace: ((ClosureContext, PopupPlace) -> Unit)? = null,
  adjustPoint: NoriaContext.(DpOffset, BoundedOpenMap<EditorData, Any?>) -> DpOffset = { offset, _ -> offset },
  renderFn: NoriaContext.(entity: T) -> Unit,
): EditorPopup = EditorPopup(
  point?.let(EditorPopup.Position::AnchorPointOffset) ?: (range ?: EditorPopup.Position.Offset(offset)),
  popupKey,
  ActionOwnerId.entity(this),
  onCloseRequested,
  focusBehavior,
  position,
  adjustPoint,
  if (postlinePopup) PopupDirection.RightToLeft else PopupDirection.LeftToRight,
  triggerCloseOnOutsideClick,
  postlinePopup,
  consumePointerInputEvents,
  overlayHostKey,
  onPopupPlace,
) {
  renderFn(this@toEditorPopup)
}

/**
 * The predicate keeps nothing, so every non-protected popup of the editor is closed.
 */
fun ChangeScope.closeAllPopups(editor: EditorEntity) {
  closeAllPopupsExcept(editor) { false }
}
/**
 * The predicate spares every popup that is not an EditorTooltip, so only non-protected tooltips
 * are closed.
 */
fun ChangeScope.closeAllTooltips(editor: EditorEntity) {
  closeAllPopupsExcept(editor) { it !is EditorTooltip }
}
// Closes every popup of the editor except protected ones and those matching the predicate.
fun ChangeScope.closeAllPopupsExcept(editor: EditorEntity, predicate: (EditorPopupEntity) -> Boolean) {
  // If the editor entity no longer exists, nothing is queried or closed.
  if (editor.exists()) {
    entities(EditorComponentEntity.EditorAttr, editor)
      .filterIsInstance<EditorPopupEntity>()
      .filterNot { it is EditorProtectedPopup || predicate(it) }
      .forEach { popup -> popup.close() }
  }
}
