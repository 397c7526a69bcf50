/*
 * Exposes WindowHeaderEntity and FleetWindowLayoutEntity through the EntityTypeProvider contract,
 * building a new list on each access.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Grouping class for Layout related entities
 */
public object FleetWindowLayoutEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      WindowHeaderEntity,
      FleetWindowLayoutEntity,
    )
}
