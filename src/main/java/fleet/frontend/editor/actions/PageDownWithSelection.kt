/*
 * Registers the Shift+PageDown variant of PageDown.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

internal object PageDownWithSelection : (ActionBuilder) -> Presenter {
	override fun invoke(builder: ActionBuilder): Presenter {
		builder.allowSupervisor()
		builder.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
		builder.shortcut(CommonTrigger.ShiftPageDown)
		// Required, so the action is presented only where the context holds a viewport.
		val editorViewport = builder.required(CommonDataKeys.editorViewport)
		// The same as PageDown apart from the trigger and this callback, whose mutate passes true
		// to navigateAllCarets.
		return builder.readEditorCallback(performEditor = PageDownWithSelectionRead(editorViewport))
	}
}
