/*
 * Declares a layout entity for a window header whose one required attribute records which main
 * toolbar popup is active.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.EntityType

data class WindowHeaderEntity(override val eid: Int) : LayoutEntity {
  companion object : EntityType<WindowHeaderEntity>(WindowHeaderEntity::class, ::WindowHeaderEntity, LayoutEntity) {
    val ActivePopupAttr: Required<MainToolbarPopup> = requiredValue("activePopup", MainToolbarPopup.serializer())
  }

  val activePopup: MainToolbarPopup by ActivePopupAttr
}
