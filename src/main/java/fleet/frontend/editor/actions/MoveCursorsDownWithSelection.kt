/*
 * Builds the Shift+ArrowDown action, which is tagged as a caret or selection change and given a
 * name alias, and routes a read callback to MoveCursorsDownWithSelectionRead.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.readEditorCallback
import noria.model.ActionBuilder
import noria.model.CARET_OR_SELECTION_CHANGE_ACTION_TAG
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

internal object MoveCursorsDownWithSelection : ActionBuilderFn {
    override fun invoke(builder: ActionBuilder): Presenter = builder.run {
        allowSupervisor()
        tags(CARET_OR_SELECTION_CHANGE_ACTION_TAG)
        shortcut(CommonTrigger.ShiftArrowDown)
        nameAliases("Move Cursors Down with Selection")
        // The requirement is created while building so the callback lambda can capture it and
        // resolve it later, at perform time.
        val editorViewportKey = optional(CommonDataKeys.editorViewport)
        readEditorCallback { MoveCursorsDownWithSelectionRead(editorViewportKey).invoke(this) }
    }
}
