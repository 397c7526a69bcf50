package fleet.frontend.navigation

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RetractableEntity
import fleet.api.FileAddress
import fleet.frontend.IslandsLayoutKeys
import fleet.frontend.layout.LayoutEntity
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableJob
import kotlinx.serialization.builtins.serializer
import noria.model.ThemeKey
import noria.ui.components.TabsStyle

/**
 * Layout entity whose header and file address come from the stored navigation parameters.
 * Completion is signalled through the attached job.
 */
data class NavigationThunkLayoutEntity(override val eid: Int) : LayoutEntity, RetractableEntity {
  val params: NavigationParameters by ParamsAttr

  val priority: Boolean by PriorityAttr

  val fileAddress: FileAddress?
    get() = params.fileAddress

  val completable: CompletableJob by CompletableAttr

  fun thunkHeader(): ViewHeader {
    // When no display name was given, "Unknown" is shown, and the same text fills both name fields
    // of the header.
    val displayName = params.data[NavigationThunkParameters.displayName] ?: "Unknown"

    return ViewHeader(displayName, displayName, icon(), null)
  }

  // The icon is only shown with the old tabs style.
  fun icon(): ThemeKey<String>? {
    val iconKey = params.data[NavigationThunkParameters.iconKey]?.let { ThemeKey<String>(it) }
    return if (IslandsLayoutKeys.tabsStyleKey.current == TabsStyle.Old) iconKey else null
  }

  companion object : EntityType<NavigationThunkLayoutEntity>(NavigationThunkLayoutEntity::class, ::NavigationThunkLayoutEntity) {
    val logger: KLogger = KLoggers.logger(NavigationThunkLayoutEntity::class)

    val ParamsAttr = requiredValue("params", NavigationParameters.serializer())
    val PriorityAttr = requiredValue("priority", Boolean.serializer())
    /**
     * The job is kept as a transient attribute because, unlike params and priority, it has no
     * serializer.
     */
    val CompletableAttr = requiredTransient<CompletableJob>("completable")
  }
}
