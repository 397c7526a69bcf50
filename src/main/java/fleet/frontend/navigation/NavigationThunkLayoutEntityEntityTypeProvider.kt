/*
 * Registers the thunk entity type and NavigationContext through a single entity type provider
 * list.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object NavigationThunkLayoutEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      NavigationThunkLayoutEntity,
      NavigationContext
    )
}
