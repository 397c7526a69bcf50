/*
 * Supplies the resolved plugins config entity type through EntityTypeProvider, as the provider's
 * only listed type.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object FrontendResolvedPluginsConfigEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(FrontendResolvedPluginsConfigEntity)
}
