package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CommonDataKeys

internal object EditorActions19 : Function1<ActionBuilder, noria.model.Presenter> {
	override fun invoke(builder: ActionBuilder): noria.model.Presenter {
		builder.allowSupervisor()
		builder.tags(noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG)
		builder.shortcut(noria.model.CommonTrigger.PageUp)
		// The viewport is declared required so the read step can resolve it; pageUp navigation is
		// given that viewport.
		val editorViewport: noria.model.Requirement<noria.ui.components.editor.IEditorViewport> = builder.required(CommonDataKeys.editorViewport)
		// The Requirement, not the viewport itself, is captured here and resolved only when the
		// action is performed.
		val performEditor: (fleet.frontend.actions.EditorPerformScope) -> Unit = EditorActions19Read(editorViewport)
		return builder.readEditorCallback(performEditor = performEditor)
	}
}
