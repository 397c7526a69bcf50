/*
 * Contributes the editor actions, each under its id, through one actions block. Most entries are
 * builders defined elsewhere; typing and soft-wrap toggling are built here because they need the
 * frontend's plugin scope. Each builder declares the data keys it needs, and an action whose
 * required keys are missing from the context is skipped for the command.
 */
package fleet.frontend.editor.actions

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.intent
import fleet.frontend.actions.readEditorDynamic
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import noria.model.CommonDataKeys
import noria.model.buildAction

/** Typing: performed under its id with the typed text in context. */
internal const val TYPE_ACTION_ID = "editor.type"

/**
 * Every editor action under its id. Registration order is the order in which actions answer one
 * trigger: on Cancel a popup closes first, then a modal, then extra carets go, then selections.
 */
@ContributionPoint
internal fun ContributionScope.editorActions(pluginScope: PluginScope) {
  // Each entry becomes an action entity as it is listed, which fixes the order in which actions
  // sharing a trigger are tried.
  actions {
    action("editor.hidePopup", hidePopupAction)
    action("editor.closeModal", closeModalEntityAction)
    action("editor.dropCursors", DropCursorsAction)
    action("editor.clearSelection", ClearSelectionAction)
    action("editor.moveCursorsLeft", MoveCursorsLeftAction)
    action("editor.moveCursorsRight", MoveCursorsRightAction)
    action("editor.moveCursorsUp", MoveCursorsUpAction)
    action("editor.moveCursorsDown", MoveCursorsDownAction)
    action("editor.moveCursorsLeftWithSelection", MoveCursorsLeftWithSelectionAction)
    action("editor.moveCursorsRightWithSelection", moveCursorsRightWithSelectionAction)
    action("editor.moveCursorsUpWithSelection", moveCursorsUpWithSelectionAction)
    action("editor.moveCursorsDownWithSelection", MoveCursorsDownWithSelection)
    action("editor.moveCursorsToLineStart", MoveCursorsToLineStart)
    action("editor.moveCursorsToLineStartWithSelection", MoveCursorsToLineStartWithSelection)
    action("editor.moveCursorsToLineEndWithSelection", MoveCursorsToLineEndWithSelection)
    action("editor.pageUp", PageUp)
    action("editor.pageDown", PageDown)
    action("editor.pageUpWithSelection", PageUpWithSelection)
    action("editor.pageDownWithSelection", PageDownWithSelection)
    action("editor.moveCursorsToDocumentStart", moveCursorsToDocumentStartAction)
    action("editor.moveCursorsToDocumentEnd", moveCursorsToDocumentEndAction)
    action("editor.moveCursorsToDocumentStartWithSelection", moveCursorsToDocumentStartWithSelectionAction)
    action("editor.moveCursorsToDocumentEndWithSelection", moveCursorsToDocumentEndWithSelectionAction)
    action("editor.selectAll", selectAllAction)
    action("editor.selectLine", selectLineAction)
    action("editor.selectRectangle", SelectRectangleActionBuilder)
    action("editor.setCaret", SetCaretActionBuilder)
    action("editor.setCaretWithSelection", SetCaretWithSelectionActionBuilder)
    action("editor.addCursorAbove", AddCursorAboveAction)
    action("editor.addCursorBelow", AddCursorBelowAction)
    action("editor.addCaretsToLineEnds", AddCaretsToLineEndsAction)
    action("editor.delete", deleteAction)
    action("editor.backspace", Backspace)
    action("editor.deleteLine", DeleteLine)
    action("editor.deleteToLineEnd", DeleteToLineEnd)
    action("editor.deleteToLineStart", DeleteToLineStart)
    // Typed text and the editor model are required, so typing is skipped when either is absent;
    // the editor entity is optional and may be missing.
    action(TYPE_ACTION_ID, buildAction {
      allowSupervisor()
      val typedText = required(CommonDataKeys.typedText)
      val editorModel = required(CommonDataKeys.editorModel)
      val editorEntity = optional(FleetDataKeys.editorEntity)
      // The presenter gets the handles and the plugin scope, so it can read the keys and run work
      // in the plugin.
      readEditorDynamic(TypingPresenter(typedText, editorModel, editorEntity, pluginScope))
    })
    // The editor entity is required here; performing runs a change in the plugin scope, and
    // performAction waits until that change has landed.
    action("editor.toggleSoftWraps", buildAction {
      intent(SoftWrapIntentPresenter(required(FleetDataKeys.editorEntity), pluginScope))
    })
  }
}
