/*
 * Defines a rhizomedb entity for a finished plugin load. It wraps an entity id and is identified
 * by a required, indexed string id that is read through the IdAttr delegate.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.builtins.serializer

data class PluginFinishedLoadingEntity(override val eid: Int) : Entity {
  val id: String by IdAttr

  companion object : EntityType<PluginFinishedLoadingEntity>(
    PluginFinishedLoadingEntity::class,
    ::PluginFinishedLoadingEntity
  ) {
    val IdAttr: Required<String> = requiredValue("id", String.serializer(), Indexing.INDEXED)
  }
}
