/*
 * Builds the Shift+Home action. Its tag and read-callback routing match MoveCursorsToLineStart,
 * but it has its own shortcut and alias and delegates to MoveCursorsToLineStartWithSelectionRead.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonTrigger
import noria.model.Presenter

internal object MoveCursorsToLineStartWithSelection : ActionBuilderFn {
    override fun invoke(builder: ActionBuilder): Presenter = builder.run {
        allowSupervisor()
        tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
        shortcut(CommonTrigger.ShiftHome)
        nameAliases("Move Cursors to Line Start with Selection")
        readEditorCallback { MoveCursorsToLineStartWithSelectionRead.invoke(this) }
    }
}
