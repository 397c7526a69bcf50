package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder

/**
 * Bound to Shift+End with a searchable name alias; the work is done by EditorActions18Read through
 * a read callback.
 */
internal object EditorActions18 : Function1<ActionBuilder, noria.model.Presenter> {
	override fun invoke(builder: ActionBuilder): noria.model.Presenter {
		builder.allowSupervisor()
		// Tagged as a caret or selection change, like the other navigation actions.
		builder.tags(noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG)
		builder.shortcut(noria.model.CommonTrigger.ShiftEnd)
		builder.nameAliases("Move Cursors to Line End with Selection")
		val performEditor: (fleet.frontend.actions.EditorPerformScope) -> Unit = MoveCursorsToLineEndRead
		return builder.readEditorCallback(performEditor = performEditor)
	}
}
