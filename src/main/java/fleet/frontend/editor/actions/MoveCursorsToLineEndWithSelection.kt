package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger
import noria.model.Presenter

/**
 * Bound to Shift+End with a searchable name alias; the work is done by
 * MoveCursorsToLineEndWithSelectionRead through a read callback.
 */
internal object MoveCursorsToLineEndWithSelection : (ActionBuilder) -> Presenter {
	override fun invoke(builder: ActionBuilder): Presenter {
		builder.allowSupervisor()
		// Tagged as a caret or selection change, like the other navigation actions.
		builder.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
		builder.shortcut(CommonTrigger.ShiftEnd)
		builder.nameAliases("Move Cursors to Line End with Selection")
		return builder.readEditorCallback(performEditor = MoveCursorsToLineEndWithSelectionRead)
	}
}
