package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import kotlinx.serialization.builtins.serializer

import noria.windowManagement.api.Point
import noria.windowManagement.api.Size

data class WindowPosition(override val eid: Int) : Entity {
  companion object : EntityType<WindowPosition>(WindowPosition::class, ::WindowPosition) {
    /**
     * UNIQUE allows at most one position per window; CASCADE_DELETE_BY removes this position
     * together with its window.
     */
    val WindowAttr: Required<WindowEntity> = requiredRef("window", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    /**
     * Position and size are transient, with no serializer, unlike screenId and the two flags; the
     * position may be absent, the size may not.
     */
    val ScreenRelativePositionAttr: Optional<Point> = optionalTransient("screenRelativePosition")
    val ScreenIdAttr: Optional<String> = optionalValue("screenId", String.serializer())
    val SizeAttr: Required<Size> = requiredTransient("size")
    val MaximizedAttr: Required<Boolean> = requiredValue("maximized", Boolean.serializer())
    val FullScreenAttr: Required<Boolean> = requiredValue("fullScreen", Boolean.serializer())
  }

  val window: WindowEntity by WindowAttr
  val screenRelativePosition: Point? by ScreenRelativePositionAttr
  val screenId: String? by ScreenIdAttr
  val size: Size by SizeAttr
  val maximized: Boolean by MaximizedAttr
  val fullScreen: Boolean by FullScreenAttr

}
