package fleet.frontend.places

import fleet.navigation.common.api.ViewTypeId

/** The text search tool; recovery pins its tabs by this id. */
val textSearchViewType: ViewTypeId<Unit> = ViewTypeId("text-search")
