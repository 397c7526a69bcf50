// Stand-in for fleet.navigation.common.api: the id of a view type and a location within one.
package fleet.navigation.common.api

import kotlinx.serialization.Serializable

/** Typed by the location its views take. */
@Serializable
data class ViewTypeId<T>(val id: String)

/** Where to navigate: a view type and a location of that type. */
data class ViewLocation<T>(val viewType: ViewTypeId<T>, val location: T) {
  val id: ViewTypeId<T> get() = viewType
}
