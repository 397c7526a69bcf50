package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CommonDataKeys

internal object EditorActions20 : Function1<ActionBuilder, noria.model.Presenter> {
	override fun invoke(builder: ActionBuilder): noria.model.Presenter {
		builder.allowSupervisor()
		builder.tags(noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG)
		builder.shortcut(noria.model.CommonTrigger.PageDown)
		// The viewport is declared required so the read step can resolve it; pageDown navigation
		// is given that viewport.
		val editorViewport: noria.model.Requirement<noria.ui.components.editor.IEditorViewport> = builder.required(CommonDataKeys.editorViewport)
		// The Requirement is captured here and resolved only when the action is performed.
		val performEditor: (fleet.frontend.actions.EditorPerformScope) -> Unit = EditorActions20Read(editorViewport)
		return builder.readEditorCallback(performEditor = performEditor)
	}
}
