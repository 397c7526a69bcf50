package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.writeEditorCallback
import noria.model.ActionBuilder

/**
 * Backspace binding; it uses writeEditorCallback because it deletes text, and it carries no
 * caret-change tag.
 */
internal object EditorActions2 : Function1<ActionBuilder, noria.model.Presenter> {
	override fun invoke(builder: ActionBuilder): noria.model.Presenter {
		builder.allowSupervisor()
		builder.shortcut(noria.model.CommonTrigger.DeleteBackward)
		builder.nameAliases("Backspace")
		val performEditor: (fleet.frontend.actions.EditorPerformScope) -> Unit = EditorActions2Write
		return builder.writeEditorCallback(true, performEditor)
	}
}
