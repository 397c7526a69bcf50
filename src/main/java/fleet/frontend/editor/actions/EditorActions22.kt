package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CommonDataKeys

internal object EditorActions22 : Function1<ActionBuilder, noria.model.Presenter> {
	override fun invoke(builder: ActionBuilder): noria.model.Presenter {
		builder.allowSupervisor()
		builder.tags(noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG)
		builder.shortcut(noria.model.CommonTrigger.ShiftPageDown)
		// The viewport is declared required so the read step can resolve it for the pageDown move.
		val editorViewport: noria.model.Requirement<noria.ui.components.editor.IEditorViewport> = builder.required(CommonDataKeys.editorViewport)
		// Same shape as the PageDown action; only the shortcut and the mutation's trailing flag
		// differ.
		val performEditor: (fleet.frontend.actions.EditorPerformScope) -> Unit = EditorActions22Read(editorViewport)
		return builder.readEditorCallback(performEditor = performEditor)
	}
}
