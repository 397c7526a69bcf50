/*
 * Stores a window's placement as a database entity: the window it belongs to, a position relative
 * to a screen, the screen id, the size, and maximized and full-screen flags.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import kotlinx.serialization.builtins.serializer

import noria.windowManagement.api.Point
import noria.windowManagement.api.Size

data class WindowPosition(override val eid: Int) : Entity {
  companion object : EntityType<WindowPosition>(WindowPosition::class, ::WindowPosition) {
    val windowAttr: Required<WindowEntity> = requiredRef("window", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    /**
     * Declared transient with no serializer, as size is, while screenId, maximized and fullScreen
     * are values given serializers; being optional, the property reads it as nullable.
     */
    val screenRelativePositionAttr: Optional<Point> = optionalTransient("screenRelativePosition")
    val screenIdAttr: Optional<String> = optionalValue("screenId", String.serializer())
    val sizeAttr: Required<Size> = requiredTransient("size")
    val maximizedAttr: Required<Boolean> = requiredValue("maximized", Boolean.serializer())
    val fullScreenAttr: Required<Boolean> = requiredValue("fullScreen", Boolean.serializer())
  }

  val window: WindowEntity by windowAttr
  val screenRelativePosition: Point? by screenRelativePositionAttr
  val screenId: String? by screenIdAttr
  val size: Size by sizeAttr
  val maximized: Boolean by maximizedAttr
  val fullScreen: Boolean by fullScreenAttr

}
