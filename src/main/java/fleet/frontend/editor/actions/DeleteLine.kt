/*
 * Builds the delete-line action by declaring an optional editor viewport requirement and
 * registering a write callback that passes the perform scope to DeleteLineWrite.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.writeEditorCallback
import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.Presenter

internal object DeleteLine : ActionBuilderFn {
    override fun invoke(builder: ActionBuilder): Presenter = builder.run {
        allowSupervisor()
        val editorViewportKey = optional(CommonDataKeys.editorViewport)
        writeEditorCallback { DeleteLineWrite(editorViewportKey).invoke(this) }
    }
}
