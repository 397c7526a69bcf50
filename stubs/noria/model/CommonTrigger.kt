// Stand-in for the UI toolkit's common triggers: the keys and gestures that editor actions bind.
package noria.model

object CommonTrigger {
  val ArrowLeft = Trigger("ArrowLeft")
  val ArrowRight = Trigger("ArrowRight")
  val ArrowUp = Trigger("ArrowUp")
  val ArrowDown = Trigger("ArrowDown")
  val ShiftArrowLeft = Trigger("ShiftArrowLeft")
  val ShiftArrowRight = Trigger("ShiftArrowRight")
  val ShiftArrowUp = Trigger("ShiftArrowUp")
  val ShiftArrowDown = Trigger("ShiftArrowDown")
  val Home = Trigger("Home")
  val ShiftHome = Trigger("ShiftHome")
  val ShiftEnd = Trigger("ShiftEnd")
  val PageUp = Trigger("PageUp")
  val PageDown = Trigger("PageDown")
  val ShiftPageUp = Trigger("ShiftPageUp")
  val ShiftPageDown = Trigger("ShiftPageDown")
  val SelectAll = Trigger("SelectAll")
  val SelectLine = Trigger("SelectLine")
  val SelectRectangle = Trigger("SelectRectangle")
  val SetCaret = Trigger("SetCaret")
  val SetCaretWithSelection = Trigger("SetCaretWithSelection")
  val Cancel = Trigger("Cancel")
  val ClosePopup = Trigger("ClosePopup")
  val DeleteForward = Trigger("DeleteForward")
  val DeleteBackward = Trigger("DeleteBackward")
}
