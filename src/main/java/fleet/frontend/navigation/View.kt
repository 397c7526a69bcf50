/*
 * Connects the navigation layer's view types, view entities and tabs. It converts a ViewLocation
 * to and from NavigationParameters through one serialized key, and reads a view's header, icon,
 * location and closing policy. It also creates views inside a database change. buildViewType
 * gathers type settings through a ViewTypeBuilder and returns a ViewTypeDescriptor; its createView
 * callback runs the plugin's open function, lets the view's own builder replace default getters,
 * navigation, header, closing policy and status bar, then packs them into a ViewDescriptor.
 * findExistingTab lets navigation reuse a tab before a new view is made.
 */
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists
import fleet.common.log
import fleet.frontend.actions.entity
import fleet.frontend.frontendPluginScope
import fleet.frontend.layout.FusLayoutToolEvents
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabContent
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.ToolAnchor
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.closeableClosingPolicy
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.layout.tabs
import fleet.frontend.layout.toToolPosition
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import fleet.util.AtomicRef
import fleet.util.async.resource
import fleet.util.async.useOn
import fleet.util.openmap.SerializableKey
import fleet.util.openmap.SerializedValue
import kotlinx.coroutines.Job
import kotlinx.serialization.KSerializer
import noria.model.ActionOwnerId
import noria.model.ThemeKey

/**
 * Every conversion below reads and writes this single "View" key, so one NavigationParameters
 * value carries at most one view location.
 */
private val ViewLocationKey: SerializableKey<SerializedViewLocation, NavigationParameters> =
  NavigationParameterKey("View", SerializedViewLocation.serializer())

/**
 * Looks up the ToolAnchor whose tool-kind attribute equals this view type's raw id, giving null
 * when no anchor has that value.
 */
fun ViewTypeEntity<*>.toolAnchor(): ToolAnchor? =
  entity(ToolAnchor.toolKindAttr, id.id) as ToolAnchor?

@Suppress("UNCHECKED_CAST")
fun <T : Any> Entity.viewEntity(): ViewEntity<T>? =
  entityOnNonUniqueAttribute(ViewEntity.userEntityAttr, this) as ViewEntity<T>?

val ViewEntity<*>.isTool: Boolean
  get() = viewType.desc.defaultLocation != null

/**
 * The header provider is invoked on every call, so the name follows the view's current header
 * rather than a cached one.
 */
fun ViewEntity<*>.displayName(): String = headerDescriptor.provider().displayName

/**
 * The view type's icon is used only when the header provider supplies none.
 */
fun ViewEntity<*>.icon(): ThemeKey<String>? = headerDescriptor.provider().icon ?: viewType.desc.icon

/**
 * Logs the tool-closed event only for views still present in the database whose type has a default
 * location; the position is null when the view has no tab or its group maps to no tool position.
 */
fun reportClosingViewEntity(viewEntity: ViewEntity<*>) {
  if (viewEntity.exists() && viewEntity.isTool) {
    val position = viewEntity.tab()?.tabGroup?.toToolPosition()
    log(
      FusLayoutToolEvents.toolClosedEvent,
      ActionOwnerId.entity(viewEntity).id,
      position?.name
    )
  }
}

/**
 * Only the stored raw type id is read and wrapped; the location payload is not deserialized here.
 */
fun <T> NavigationParameters.viewTypeId(): ViewTypeId<T>? {
  return data[ViewLocationKey]?.viewTypeId?.let { ViewTypeId(it) }
}

fun <T> NavigationParameters.toViewLocation(): ViewLocation<T>? {
  return data[ViewLocationKey]?.viewLocation()
}

/**
 * Returns null when the view type is not registered or has no descriptor, because the serializer
 * comes from that descriptor; the overload below takes the serializer directly and never returns
 * null.
 */
fun <T> ViewLocation<T>.toNavigationParameters(): NavigationParameters? {
  return serialize()?.let { serializedViewLocation ->
    NavigationParameters {
      set(ViewLocationKey, serializedViewLocation)
    }
  }
}

/**
 * Skips the registry lookup entirely, so this works even before the view type entity exists.
 */
fun <T> ViewLocation<T>.toNavigationParameters(serializer: KSerializer<T>): NavigationParameters {
  return NavigationParameters {
    set(ViewLocationKey, SerializedViewLocation(id.id, SerializedValue.fromDeserializedValue(location, serializer)))
  }
}

/**
 * The unchecked cast relies on the descriptor registered under this id having been built for the
 * same T.
 */
private fun <T> ViewLocation<T>.serialize(): SerializedViewLocation? {
  val entity = ViewTypeEntity.byId(id) ?: return null
  @Suppress("UNCHECKED_CAST")
  val desc = entity.desc as ViewTypeDescriptor<T>? ?: return null
  return SerializedViewLocation(id.id, SerializedValue.fromDeserializedValue(location, desc.serializer))
}

/**
 * Null when the view's state getter yields null; otherwise the view type's recentNavigationKey
 * function maps the current state to a key.
 */
fun ViewEntity<*>.recentNavigationKey(): RecentNavigationKey? {
  val state = stateGetter() ?: return null
  @Suppress("UNCHECKED_CAST")
  return (viewType as ViewTypeEntity<Any>).desc.recentNavigationKey(state)
}

/**
 * A tab that is still loading has no view entity yet, so its icon and header come from the loading
 * thunk.
 */
fun TabEntity.icon(): ThemeKey<String>? =
  when (val content = content) {
    is TabContent.Loading -> content.thunk.icon()
    is TabContent.Realized -> content.viewEntity.icon()
  }

fun TabEntity.header(): ViewHeader {
  return when (val content = content) {
    is TabContent.Loading -> content.thunk.thunkHeader()
    is TabContent.Realized -> content.viewEntity.headerDescriptor.provider()
  }
}

/**
 * Takes a snapshot of the state getter at call time; findExistingTab compares these snapshots by
 * equality.
 */
fun <T> ViewEntity<T>.currentLocation(): ViewLocation<T> =
  ViewLocation(viewType.id, stateGetter())

/**
 * Unlike currentLocation this can be null, when the persistent getter yields null; by default it
 * mirrors the current state.
 */
fun <T> ViewEntity<T>.persistentLocation(): ViewLocation<T>? {
  return persistentStateGetter()?.let { ViewLocation(viewType.id, it) }
}

/**
 * Wraps the type id and location into a ViewLocation and defers to the ViewLocation overload.
 */
suspend fun <T> navigate(
  viewType: ViewTypeId<T>,
  location: T,
  showOpts: ShowOpts,
  scopeJob: Job? = null,
): ViewEntity<*>? {
  return navigate(ViewLocation(viewType, location), showOpts, scopeJob)
}

@Suppress("UNCHECKED_CAST")
suspend fun <T, K> createView(
  viewLocation: ViewLocation<T>,
  modifyInTransaction: ChangeScope.(ViewEntity<T>) -> K = { Unit as K },
): Pair<ViewEntity<T>, K>? {
  // Returns null before opening any transaction when no ViewTypeEntity is registered for the id.
  val viewTypeEntity = ViewTypeEntity.byId(viewLocation.id) ?: return null
  // The change runs inside a resource used on the frontend plugin scope, and the caller suspends
  // until the pair is delivered through cc.
  return resource { cc ->
    withEntities(viewTypeEntity) {
      // modifyInTransaction runs in the same change as creation, so its edits commit together with
      // the new view; by default it returns Unit cast to K.
      cc(change {
        val viewEntity = (viewTypeEntity.desc as ViewTypeDescriptor<T>).createView(this, viewLocation)
        viewEntity to modifyInTransaction(viewEntity)
      })
    }
  }.useOn(frontendPluginScope()).await()
}

// Prefers a tab already showing exactly this location, otherwise a tab of the same view type that can navigate to it.
fun <T> TabGroupEntity.findExistingTab(viewLocation: ViewLocation<T>): Pair<TabEntity, Navigation>? {
  // Loading tabs are dropped because they have no view entity to compare against or navigate.
  val tabToView = tabs.asSequence().mapNotNull { tab ->
    when (val content = tab.content) {
      is TabContent.Loading -> null
      is TabContent.Realized ->
        if (content.viewEntity.viewType.id == viewLocation.id) tab to content.viewEntity else null
    }
  }
  // First pass looks for an exact location match and pairs it with a no-op navigation. Example:
  // two tabs of this type showing "a" and "b"; navigating to "b" picks the second tab even if the
  // first could navigate there.
  tabToView.firstOrNull { (_, view) ->
    view.currentLocation() == viewLocation
  }?.let {
    return it.first to { }
  }
  // Second pass takes the first tab, in group order, whose navigation support returns a non-null
  // Navigation for the location; null when none does.
  return tabToView.firstNotNullOfOrNull { (tab, view) ->
    @Suppress("UNCHECKED_CAST")
    (view.navigatorFactory as NavigationSupport<T>).f(viewLocation.location)?.let { navigator -> tab to navigator }
  }
}

fun <T> buildViewType(
  viewTypeId: ViewTypeId<T>,
  serializer: KSerializer<T>,
  pluginScope: PluginScope,
  builder: ViewTypeBuilder<T>.() -> Open<T>,
): ViewTypeDescriptor<T> {
  // These locals are captured by the anonymous builder and read only after builder() returns, so
  // calls made in the plugin's block take effect. Defaults give no recent-navigation key and never
  // replace history entries.
  var defaultLocation: DefaultLocationProvider? = null
  var recentNavigationKey: (T) -> RecentNavigationKey? = { null }
  var shouldReplaceHistoryEntry: ChangeScope.(T, T) -> Boolean = { _, _ -> false }
  val viewTypeBuilder = object : ViewTypeBuilder<T> {
    override val viewTypeId: ViewTypeId<T> = viewTypeId
    override var displayName: String = ""
    override var tooltipText: String? = null
    override var icon: ThemeKey<String>? = null
    override var defaultPosition: ToolPosition? = null
    override var navigateAcrossTabGroups: Boolean = false

    override fun recentNavigationKey(f: (T) -> RecentNavigationKey?) {
      recentNavigationKey = f
    }

    override fun shouldReplaceHistoryEntry(f: ChangeScope.(T, T) -> Boolean) {
      shouldReplaceHistoryEntry = f
    }

    override fun defaultLocation(provider: DefaultLocationProvider) {
      defaultLocation = provider
    }
  }
  // builder() must run before the descriptor is assembled; open is kept and later turns each
  // location into a View inside createView.
  val open = viewTypeBuilder.builder().open
  return ViewTypeDescriptor(
    serializer = serializer,
    recentNavigationKey = recentNavigationKey,
    shouldReplaceHistoryEntry = shouldReplaceHistoryEntry,
    displayName = viewTypeBuilder.displayName,
    tooltipText = viewTypeBuilder.tooltipText,
    icon = viewTypeBuilder.icon,
    defaultPosition = viewTypeBuilder.defaultPosition,
    defaultLocation = defaultLocation,
    navigateAcrossTabGroups = viewTypeBuilder.navigateAcrossTabGroups,
    createView = { location: T, viewEntityGetter: AtomicRef<ViewEntity<T>> ->
      val view = open(this, location) ?: return@ViewTypeDescriptor null
      var stateGetter: () -> T = { location }
      var persistentStateGetter: () -> T? = { stateGetter() }
      var actionContextBuilder: (ActionContextBuilder.() -> Unit)? = null
      var navigationSupport: NavigationSupport<T> = NavigationSupport { null }
      val viewHandle = object : ViewHandle<T> {
        // The entity is created only from the descriptor this lambda returns, so the handle reads
        // the AtomicRef on every access instead of capturing an entity up front.
        override val viewEntity: ViewEntity<T>
          get() = viewEntityGetter.get()
      }
      var viewHeaderDescriptor = ViewHeaderDescriptor { ViewHeader(viewTypeBuilder.displayName, viewTypeBuilder.icon) }
      var viewClosingPolicyDescriptor = ViewClosingPolicyDescriptor { viewHandle.defaultClosingPolicy() }
      var viewStatusBarDescriptor = ViewStatusBarDescriptor { null }
      val viewBuilder = object : ViewBuilder<T> {
        // These plain fields are read only after view.builder returns, so the view sets them while
        // building.
        override var sharedLayoutId: SharedLayoutId? = null
        override var saveSensitive: Boolean = false

        // Replaces the default getter, which always returns the location the view was opened with.
        override fun state(getter: () -> T) {
          stateGetter = getter
        }

        // The default persistent getter reads the stateGetter variable when invoked, so a later
        // state(...) call also changes persistent state unless this is set.
        override fun persistentState(getter: () -> T?) {
          persistentStateGetter = getter
        }

        override fun actionContext(builder: ActionContextBuilder.() -> Unit) {
          actionContextBuilder = builder
        }

        // Without this call the default NavigationSupport returns null for every location, so
        // findExistingTab reuses this view's tab only on an exact location match.
        override fun navigation(f: (T) -> Navigation?) {
          navigationSupport = NavigationSupport(f)
        }

        override fun header(provider: () -> ViewHeader) {
          viewHeaderDescriptor = ViewHeaderDescriptor(provider)
        }

        // The receiver function is bound to the shared viewHandle and evaluated each time the
        // policy is requested; the default asks the handle for its defaultClosingPolicy.
        override fun closingPolicy(f: ViewHandle<T>.() -> ViewClosingPolicy) {
          viewClosingPolicyDescriptor = ViewClosingPolicyDescriptor { viewHandle.f() }
        }

        override fun statusBar(provider: () -> ViewStatusBar?) {
          viewStatusBarDescriptor = ViewStatusBarDescriptor(provider)
        }
      }
      val viewDescriptorRenderer = with(viewBuilder) { view.builder(viewHandle) }.renderer
      ViewDescriptor(
        descriptor = { context -> viewDescriptorRenderer(pluginScope, context) },
        sharedLayoutId = viewBuilder.sharedLayoutId,
        saveSensitive = viewBuilder.saveSensitive,
        headerDescriptor = viewHeaderDescriptor,
        closingPolicyDescriptor = viewClosingPolicyDescriptor,
        statusBarDescriptor = viewStatusBarDescriptor,
        state = when (view) {
          is View.WithEntity<*> -> view.entity
          is View.WithoutEntity<*> -> null
        },
        stateGetter = stateGetter,
        persistentStateGetter = persistentStateGetter,
        actionContextBuilder = actionContextBuilder,
        navigationSupport = navigationSupport
      )
    }
  )
}

/**
 * Installs a closing policy that returns toolClosingPolicy whatever the handle's state.
 */
fun ViewBuilder<*>.setupToolClosingPolicy() {
  closingPolicy { toolClosingPolicy }
}

/**
 * A loading tab gets closeableClosingPolicy(false); a realized tab asks its view's descriptor on
 * each call.
 */
fun TabEntity.viewClosingPolicy(): ViewClosingPolicy =
  when (val content = content) {
    is TabContent.Loading -> closeableClosingPolicy(false)
    is TabContent.Realized -> content.viewEntity.closingPolicyDescriptor.provider()
  }
