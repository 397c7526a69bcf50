/*
 * Builds the delete-to-line-start action with only a write callback, and no shortcut, tags or data
 * requirements, delegating to DeleteToLineStartWrite.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.writeEditorCallback
import noria.model.ActionBuilder
import noria.model.Presenter

internal object DeleteToLineStart : ActionBuilderFn {
    override fun invoke(builder: ActionBuilder): Presenter = builder.run {
        allowSupervisor()
        writeEditorCallback { DeleteToLineStartWrite.invoke(this) }
    }
}
