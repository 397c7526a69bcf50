package fleet.frontend.layout.recovery

import fleet.frontend.navigation.NavigationParameters
import fleet.frontend.navigation.NavigationThunkParameters
import fleet.frontend.navigation.viewTypeId
import fleet.frontend.places.textSearchViewType
import fleet.navigation.frontend.api.workspaceTreeViewTypeId

fun migration29(info: WindowEntityData): WindowEntityData {
  val panels = info.panels
  return info.copy(
    panels = panels?.map {
      // When panels is null, the result keeps null; only each panel's two tab groups change.
      it.copy(
        firstChild = it.firstChild?.pinTabs(),
        secondChild = it.secondChild?.pinTabs(),
      )
    }
  )
}

private val DefaultPinnedLocationIds = listOf(
  workspaceTreeViewTypeId.id,
  textSearchViewType.id,
  "git-changes",
  "git-history"
)

// Marks tabs of the default views as pinned and moves them ahead of the others.
private fun TabGroupEntityData.pinTabs(): TabGroupEntityData {
  // partition keeps the original order within each half, so pinned tabs lead in their old relative
  // order.
  val (pinned, unpinned) = children.partition { it.viewTypeId<Any>()?.id in DefaultPinnedLocationIds }
  return copy(children = pinned.map { params ->
    NavigationParameters(params.data.mut().apply {
      set(NavigationThunkParameters.isPinned, true)
    }.build())
  } + unpinned,
  // The active tab stays the same tab after the move.
  active = active?.let { children.getOrNull(it) }?.let { (pinned + unpinned).indexOf(it) },
  )
}
