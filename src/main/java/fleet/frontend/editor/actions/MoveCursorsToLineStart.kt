/*
 * Builds the Home action, which is tagged as a caret or selection change and given a name alias,
 * and routes a read callback to MoveCursorsToLineStartRead. Unlike the shift-down action, it
 * declares no viewport requirement.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger
import noria.model.Presenter

internal object MoveCursorsToLineStart : ActionBuilderFn {
    override fun invoke(builder: ActionBuilder): Presenter = builder.run {
        allowSupervisor()
        tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
        shortcut(CommonTrigger.Home)
        nameAliases("Move Cursors to Line Start")
        readEditorCallback { MoveCursorsToLineStartRead.invoke(this) }
    }
}
