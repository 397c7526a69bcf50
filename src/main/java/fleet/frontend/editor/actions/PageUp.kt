/*
 * Registers the PageUp action, bound to the PageUp trigger and tagged as a caret or selection
 * change.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

internal object PageUp : (ActionBuilder) -> Presenter {
	override fun invoke(builder: ActionBuilder): Presenter {
		builder.allowSupervisor()
		builder.tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
		builder.shortcut(CommonTrigger.PageUp)
		// Required: present() drops the action when the context has no viewport, so PageUpRead
		// always finds one.
		val editorViewport = builder.required(CommonDataKeys.editorViewport)
		// The requirement is passed on to PageUpRead, which resolves it when the action runs.
		return builder.readEditorCallback(performEditor = PageUpRead(editorViewport))
	}
}
