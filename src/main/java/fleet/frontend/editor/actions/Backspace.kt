/*
 * Registers the Backspace action, which may be performed on the user's behalf, is bound to
 * DeleteBackward and has the name alias Backspace.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.writeEditorCallback
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter

internal object Backspace : (ActionBuilder) -> Presenter {
	override fun invoke(builder: ActionBuilder): Presenter {
		builder.allowSupervisor()
		builder.shortcut(CommonTrigger.DeleteBackward)
		builder.nameAliases("Backspace")
		// The perform work is BackspaceWrite, wrapped by writeEditorCallback with true.
		return builder.writeEditorCallback(true, BackspaceWrite)
	}
}
