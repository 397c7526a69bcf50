/*
 * Registers the conversation panel and air window layout entity types together for the database.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object AirWindowLayoutEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(AirConversationPanelEntity, AirWindowLayoutEntity)
  }
}
