/*
 * Registers the rectangle-selection action. It declares four required data keys, then builds an
 * editor callback that reads their values and, inside mutate, rebases the origin offset onto the
 * current document before calling selectRectangle with both points and the viewport. If the offset
 * cannot be rebased, the mutation changes nothing.
 */
package fleet.frontend.editor.actions

import andel.operation.rebaseOrNull
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.selectRectangle

object SelectRectangleActionBuilder : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    builder.allowSupervisor()

    builder.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)

    val originOffsetK = builder.required(CommonDataKeys.originOffset)
    val originPointK = builder.required(CommonDataKeys.originPoint)
    val targetPointK = builder.required(CommonDataKeys.targetPoint)
    val editorViewportK = builder.required(CommonDataKeys.editorViewport)

    builder.shortcut(CommonTrigger.SelectRectangle)
    builder.nameAliases("Select Rectangle with Multi-Cursor")

    return builder.readEditorCallback {
      val editorViewport = getValue(editorViewportK)
      val originOffset = getValue(originOffsetK)
      val originPoint = getValue(originPointK)
      val targetPoint = getValue(targetPointK)
      mutate {
        // The origin offset may come from an older document state, so rebaseOrNull maps it onto
        // the current document; a null result skips the selection entirely.
        originOffset.rebaseOrNull(document)?.let {
          selectRectangle(
            offset = it,
            originPoint = originPoint,
            targetPoint = targetPoint,
            viewport = editorViewport
          )
        }
      }
    }
  }

}
