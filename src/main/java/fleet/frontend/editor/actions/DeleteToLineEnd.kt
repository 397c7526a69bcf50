/*
 * Builds the delete-to-line-end action with only a write callback, and no shortcut, tags or data
 * requirements, delegating to DeleteToLineEndWrite.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.writeEditorCallback
import noria.model.ActionBuilder
import noria.model.Presenter

internal object DeleteToLineEnd : ActionBuilderFn {
    override fun invoke(builder: ActionBuilder): Presenter = builder.run {
        allowSupervisor()
        writeEditorCallback { DeleteToLineEndWrite.invoke(this) }
    }
}
