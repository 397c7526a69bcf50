package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.common.EventId
import fleet.frontend.layout.TabEntity
import fleet.frontend.reporting.PerformanceReports
import fleet.navigation.common.api.ViewLocation

/** The places a tab group has shown, oldest first. */
data class NavigationHistoryEntity(override val eid: Int) : Entity {
  val entries: List<NavigationHistoryEntryEntity>
    get() = entities(NavigationHistoryEntryEntity.HistoryAttr, this).sortedBy { it.eid }

  companion object : EntityType<NavigationHistoryEntity>(NavigationHistoryEntity::class, ::NavigationHistoryEntity)
}

data class NavigationHistoryEntryEntity(override val eid: Int) : Entity {
  /** Unset once the view is closed; the location stays. */
  val view: ViewEntity<*>? by ViewAttr
  val location: ViewLocation<*> by LocationAttr

  companion object : EntityType<NavigationHistoryEntryEntity>(NavigationHistoryEntryEntity::class, ::NavigationHistoryEntryEntity) {
    val HistoryAttr = requiredRef<NavigationHistoryEntity>("history", RefFlags.CASCADE_DELETE_BY)
    val ViewAttr = optionalRef<ViewEntity<*>>("view")
    val LocationAttr = requiredTransient<ViewLocation<*>>("location")
  }
}

fun ChangeScope.newNavigationHistoryEntity(): NavigationHistoryEntity = new(NavigationHistoryEntity)

fun NavigationHistoryEntity.addPlace(view: ViewEntity<*>, merge: Boolean): NavigationHistoryEntryEntity =
  requireChangeScope { addPlace(this, view, merge) }

/**
 * Records the view's current location. With [merge], a last entry of the same view is updated instead
 * when it holds the same location or its view type says the new one replaces it.
 */
@Suppress("UNCHECKED_CAST")
fun NavigationHistoryEntity.addPlace(changeScope: ChangeScope, view: ViewEntity<*>, merge: Boolean): NavigationHistoryEntryEntity =
  with(changeScope) {
    val location = view.currentLocation()
    val last = entries.lastOrNull()?.takeIf { merge && it.view == view }
    if (last != null && (last.location == location ||
                         (view.viewType.desc as ViewTypeDescriptor<Any?>).shouldReplaceHistoryEntry(this, last.location.location, location.location))) {
      last[NavigationHistoryEntryEntity.LocationAttr] = location
      last
    }
    else new(NavigationHistoryEntryEntity) {
      it[NavigationHistoryEntryEntity.HistoryAttr] = this@addPlace
      it[NavigationHistoryEntryEntity.ViewAttr] = view
      it[NavigationHistoryEntryEntity.LocationAttr] = location
    }
  }

/** Ties a tab to the startup report it is realised for. */
data class NavigationContext(override val eid: Int) : Entity {
  val reportContext: PerformanceReports.StartupReportContext by reportContextAttr

  companion object : EntityType<NavigationContext>(NavigationContext::class, ::NavigationContext) {
    val tabAttr = requiredRef<TabEntity>("tab", RefFlags.CASCADE_DELETE_BY)
    val reportContextAttr = requiredTransient<PerformanceReports.StartupReportContext>("reportContext")
  }
}

object NavigationReports {
  enum class NavigationType { NavigateToView, NavigateToExistingTab, NewTab }

  /** Logged with the navigation type, the file type and the anonymized size in KB. */
  val openedEvent = EventId("navigation", "file.opened")
}
