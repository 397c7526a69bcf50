// Stand-in for the UI toolkit's common data keys: what a focused editor puts in the data context.
package noria.model

import andel.editor.CaretPosition
import andel.operation.CapturedOffset
import noria.ui.components.editor.EditorModel
import noria.ui.components.editor.EditorPopup
import noria.ui.components.editor.IEditorViewport
import noria.windowManagement.api.Point

object CommonDataKeys {
  val editorModel = DataKey<EditorModel>("editorModel")
  val editorViewport = DataKey<IEditorViewport>("editorViewport")
  val editorPopup = DataKey<EditorPopup>("editorPopup")
  val targetOffset = DataKey<CapturedOffset>("targetOffset")
  val originOffset = DataKey<CapturedOffset>("originOffset")
  val originPoint = DataKey<Point>("originPoint")
  val targetPoint = DataKey<Point>("targetPoint")
  val clickCount = DataKey<Int?>("clickCount")
  val addCaretMode = DataKey<Boolean?>("addCaretMode")
  val originalCaretPositions = DataKey<List<CaretPosition>>("originalCaretPositions")
  val typedText = DataKey<String>("typedText")
}
