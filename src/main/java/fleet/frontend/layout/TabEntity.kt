package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.frontend.navigation.NavigationThunkLayoutEntity
import fleet.frontend.navigation.ViewClosingPolicy
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.header
import kotlinx.serialization.builtins.serializer

/** What a tab shows: a thunk waiting to become a view, or the view. */
sealed interface TabContent {
  data class Loading(val thunk: NavigationThunkLayoutEntity) : TabContent
  data class Realized(val viewEntity: ViewEntity<Any>) : TabContent
}

/** A tab of a tab group; its one child is what it shows. */
data class TabEntity(override val eid: Int) : LayoutEntity {
  companion object : EntityType<TabEntity>(TabEntity::class, ::TabEntity, LayoutEntity) {
    val HeaderFocusedAttr: Optional<Boolean> = optionalTransient("headerFocused")
    val IsPinnedAttr: Optional<Boolean> = optionalValue("isPinned", Boolean.serializer())
  }

  val isPinned: Boolean get() = getOptional(IsPinnedAttr) ?: false

  val content: TabContent
    @Suppress("UNCHECKED_CAST")
    get() = when (val child = children.first()) {
      is NavigationThunkLayoutEntity -> TabContent.Loading(child)
      else -> TabContent.Realized(child as ViewEntity<Any>)
    }

  /** The tab shows [view] instead of what it showed, which is deleted. */
  fun replaceContent(view: LayoutEntity) = requireChangeScope {
    val old = children.filter { it != view }
    view[LayoutEntity.parentAttr] = this@TabEntity
    old.forEach {
      it[LayoutEntity.parentAttr] = null
      it.delete()
    }
  }

  // A tab whose content is gone closes.
  override fun detachChild(changeScope: ChangeScope, child: EID) {
    if (children.isEmpty()) with(changeScope) { this@TabEntity.delete() }
  }
}

val TabEntity.tabGroup: TabGroupEntity? get() = parent as? TabGroupEntity

val TabGroupEntity.tabs: List<TabEntity> get() = order.mapNotNull { entity(it) as? TabEntity }

fun TabEntity.displayName(): String = header().displayName

/** Puts [tab] at the end of the group's tabs and shows it when [opts] activate. */
fun TabGroupEntity.addTab(changeScope: ChangeScope, tab: TabEntity, opts: ShowOpts) {
  with(changeScope) {
    tab[LayoutEntity.parentAttr] = this@addTab
    order = order.filter { it != tab.eid }.let { fleet.util.bifurcan.List(it + tab.eid) }
    if (opts.activate) show(tab, opts)
    else opts.pin?.let { tab[TabEntity.IsPinnedAttr] = it }
  }
}

fun TabGroupEntity.addTab(tab: TabEntity, opts: ShowOpts) = requireChangeScope { addTab(this, tab, opts) }

/** The tab stops being its group's preview tab, so the next preview open won't replace it. */
fun ChangeScope.resetPreviewForTab(tab: TabEntity) {
  val group = tab.tabGroup ?: return
  if (group.preview == tab) group[TabGroupEntity.PreviewAttr] = null
}

/** A policy that lets the tab close, unless it is [pinned]. */
fun closeableClosingPolicy(pinned: Boolean): ViewClosingPolicy = ViewClosingPolicy(closeable = !pinned)
