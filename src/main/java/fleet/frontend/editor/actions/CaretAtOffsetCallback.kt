/*
 * Puts a caret at an offset that was captured earlier, either moving the caret there or adding
 * one. When invoked, it reads the offset, the add-caret mode and the editor entity from the
 * perform scope, using the three requirement keys given at construction. Then, within one
 * mutation, it rebases the offset onto the current document and passes it to clickAtOffset
 * together with the camel-humps setting.
 */
package fleet.frontend.editor.actions

import andel.editor.MultiCaretData
import andel.operation.CapturedOffset
import andel.operation.rebaseOrNull
import fleet.common.document.EditorEntity
import fleet.frontend.actions.EditorPerformScope
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.editor.getLayout
import fleet.frontend.settings.queryFrontendSettings
import noria.model.Requirement
import noria.model.components.editor.clickAtOffset

internal class CaretAtOffsetCallback(
    private val targetOffsetKey: Requirement<CapturedOffset>,
    private val addCaretModeKey: Requirement<Boolean?>,
    private val editorEntityKey: Requirement<EditorEntity>
) : (EditorPerformScope) -> Unit {
    override fun invoke(perform: EditorPerformScope) {
        val capturedOffset = perform.getValue(targetOffsetKey)
        val addCaretMode = perform.getValue(addCaretModeKey)
        val editorEntity = perform.getValue(editorEntityKey)
        perform.mutate {
            val editorFocusPlace = getFocusPlace(editorEntity)
            // The captured offset is rebased onto the current document. When that yields null, the
            // mutation changes nothing and no caret is placed.
            val targetOffset = capturedOffset.rebaseOrNull(document)
            if (targetOffset != null) {
                // The level check keeps the trace message string from being built when tracing is
                // off.
                if (MultiCaretData.logger.isTraceEnabled) MultiCaretData.logger.trace("Set caret action, offset: $targetOffset, capturedOffset: $capturedOffset")
                clickAtOffset(
                    offset = targetOffset,
                    honorCamelHumps = queryFrontendSettings(EditorSettingsKeys.honorCamelHumps),
                    multicaret = addCaretMode ?: false
                )
            }
        }
    }

    private fun getFocusPlace(editorEntity: EditorEntity?) = editorEntity?.let { it.getLayout()?.editorFocusPlace }
}
