/*
 * Keeps a resolved plugins configuration as a rhizomedb entity, exposing its one attribute as a
 * property delegated to the companion's attribute.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.bundles.ResolvedPluginsConfig

data class FrontendResolvedPluginsConfigEntity(override val eid: EID) : Entity {
  val resolvedPluginsConfig: ResolvedPluginsConfig by resolvedPluginsConfigAttr

  companion object : EntityType<FrontendResolvedPluginsConfigEntity>(FrontendResolvedPluginsConfigEntity::class, { FrontendResolvedPluginsConfigEntity(it) }) {
    // requiredValue means every entity of this type must carry a ResolvedPluginsConfig under this
    // attribute name.
    val resolvedPluginsConfigAttr = requiredValue<ResolvedPluginsConfig>("resolvedPluginsConfig")
  }
}
