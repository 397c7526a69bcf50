package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.closeableClosingPolicy
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import fleet.util.AtomicRef
import kotlinx.serialization.KSerializer
import noria.model.ThemeKey

/** A view shown in a tab: its type, what it shows and how it navigates, as its view type made it. */
@Suppress("UNCHECKED_CAST")
data class ViewEntity<T>(override val eid: Int) : LayoutEntity {
  val viewType: ViewTypeEntity<T> get() = getRequired(ViewTypeAttr) as ViewTypeEntity<T>
  val headerDescriptor: ViewHeaderDescriptor by HeaderDescriptorAttr
  val closingPolicyDescriptor: ViewClosingPolicyDescriptor by ClosingPolicyDescriptorAttr
  val statusBarDescriptor: ViewStatusBarDescriptor by StatusBarDescriptorAttr
  val stateGetter: () -> T get() = getRequired(StateGetterAttr) as () -> T
  val persistentStateGetter: () -> T? get() = getRequired(PersistentStateGetterAttr) as () -> T?
  val navigatorFactory: NavigationSupport<*> by NavigatorFactoryAttr
  /** Writes what the view shows; the console window prints it. */
  val renderer: (Appendable) -> Unit by RendererAttr

  // Closing the view runs its closing policy while it still exists, so a tool can report where it closed from.
  override fun onRetract(): RetractableEntity.Callback {
    requireChangeScope { closingPolicyDescriptor.provider().onClose(this) }
    return super.onRetract()
  }

  fun addToNavigationHistory(changeScope: ChangeScope, merge: Boolean): NavigationHistoryEntryEntity? =
    tab()?.tabGroup?.navigationHistory?.addPlace(changeScope, this, merge)

  companion object : EntityType<ViewEntity<*>>(ViewEntity::class, { ViewEntity<Any?>(it) }, LayoutEntity) {
    val ViewTypeAttr = requiredRef<ViewTypeEntity<*>>("viewType")
    val HeaderDescriptorAttr = requiredTransient<ViewHeaderDescriptor>("headerDescriptor")
    val ClosingPolicyDescriptorAttr = requiredTransient<ViewClosingPolicyDescriptor>("closingPolicyDescriptor")
    val StatusBarDescriptorAttr = requiredTransient<ViewStatusBarDescriptor>("statusBarDescriptor")
    val StateGetterAttr = requiredTransient<() -> Any?>("stateGetter")
    val PersistentStateGetterAttr = requiredTransient<() -> Any?>("persistentStateGetter")
    val NavigatorFactoryAttr = requiredTransient<NavigationSupport<*>>("navigatorFactory")
    val RendererAttr = requiredTransient<(Appendable) -> Unit>("renderer")
    /** The entity the view shows (an editor, say); it goes with the view. */
    val userEntityAttr = optionalRef<Entity>("userEntity", RefFlags.CASCADE_DELETE)
  }
}

/** A registered view type; navigation finds it by the id of a view location. */
@Suppress("UNCHECKED_CAST")
data class ViewTypeEntity<T>(override val eid: Int) : Entity {
  val id: ViewTypeId<T> get() = getRequired(IdAttr) as ViewTypeId<T>
  val desc: ViewTypeDescriptor<T> get() = getRequired(DescAttr) as ViewTypeDescriptor<T>

  companion object : EntityType<ViewTypeEntity<*>>(ViewTypeEntity::class, { ViewTypeEntity<Any?>(it) }) {
    val IdAttr = requiredValue<ViewTypeId<*>>("id", indexing = Indexing.UNIQUE)
    val DescAttr = requiredTransient<ViewTypeDescriptor<*>>("desc")

    fun <T> byId(id: ViewTypeId<T>): ViewTypeEntity<T>? = entity(IdAttr, id) as ViewTypeEntity<T>?
  }
}

fun <T> ChangeScope.registerViewType(id: ViewTypeId<T>, desc: ViewTypeDescriptor<T>): ViewTypeEntity<T> {
  @Suppress("UNCHECKED_CAST")
  return new(ViewTypeEntity) {
    it[ViewTypeEntity.IdAttr] = id
    it[ViewTypeEntity.DescAttr] = desc
  } as ViewTypeEntity<T>
}

class ViewTypeDescriptor<T>(
  val serializer: KSerializer<T>,
  val recentNavigationKey: (T) -> RecentNavigationKey?,
  val shouldReplaceHistoryEntry: ChangeScope.(T, T) -> Boolean,
  val displayName: String,
  val tooltipText: String?,
  val icon: ThemeKey<String>?,
  val defaultPosition: ToolPosition?,
  val defaultLocation: DefaultLocationProvider?,
  val navigateAcrossTabGroups: Boolean,
  createView: ChangeScope.(T, AtomicRef<ViewEntity<T>>) -> ViewDescriptor<T>?,
) {
  private val factory = createView

  /** Makes the view entity first, so that the view's builder can reach it through its handle. */
  fun createView(changeScope: ChangeScope, viewLocation: ViewLocation<T>): ViewEntity<T> = with(changeScope) {
    @Suppress("UNCHECKED_CAST")
    val view = new(ViewEntity) { it[ViewEntity.ViewTypeAttr] = ViewTypeEntity.byId(viewLocation.id)!! } as ViewEntity<T>
    val d = factory(this, viewLocation.location, AtomicRef(view))
            ?: error("view type ${viewLocation.id.id} does not open ${viewLocation.location}")
    view[ViewEntity.HeaderDescriptorAttr] = d.headerDescriptor
    view[ViewEntity.ClosingPolicyDescriptorAttr] = d.closingPolicyDescriptor
    view[ViewEntity.StatusBarDescriptorAttr] = d.statusBarDescriptor
    view[ViewEntity.StateGetterAttr] = d.stateGetter
    view[ViewEntity.PersistentStateGetterAttr] = d.persistentStateGetter
    view[ViewEntity.NavigatorFactoryAttr] = d.navigationSupport
    view[ViewEntity.RendererAttr] = d.descriptor
    view[ViewEntity.userEntityAttr] = d.state
    view
  }
}

/** What a view type's builder made of one location. */
class ViewDescriptor<T>(
  val descriptor: (Appendable) -> Unit,
  val sharedLayoutId: SharedLayoutId?,
  val saveSensitive: Boolean,
  val headerDescriptor: ViewHeaderDescriptor,
  val closingPolicyDescriptor: ViewClosingPolicyDescriptor,
  val statusBarDescriptor: ViewStatusBarDescriptor,
  val state: Entity?,
  val stateGetter: () -> T,
  val persistentStateGetter: () -> T?,
  val actionContextBuilder: (ActionContextBuilder.() -> Unit)?,
  val navigationSupport: NavigationSupport<T>,
)

interface ViewTypeBuilder<T> {
  val viewTypeId: ViewTypeId<T>
  var displayName: String
  var tooltipText: String?
  var icon: ThemeKey<String>?
  var defaultPosition: ToolPosition?
  var navigateAcrossTabGroups: Boolean
  fun recentNavigationKey(f: (T) -> RecentNavigationKey?)
  fun shouldReplaceHistoryEntry(f: ChangeScope.(T, T) -> Boolean)
  fun defaultLocation(provider: DefaultLocationProvider)
}

/** How a view type opens a location: null when it can't. */
class Open<T>(val open: ChangeScope.(T) -> View<T>?)

sealed class View<T>(val build: ViewBuilder<T>.(ViewHandle<T>) -> ViewContent) {
  /** A view showing [entity], which is deleted with the view. */
  class WithEntity<T>(val entity: Entity, builder: ViewBuilder<T>.(ViewHandle<T>) -> ViewContent) : View<T>(builder)
  class WithoutEntity<T>(builder: ViewBuilder<T>.(ViewHandle<T>) -> ViewContent) : View<T>(builder)
}

class ViewContent(val renderer: PluginScope.(Appendable) -> Unit)

interface ViewBuilder<T> {
  var sharedLayoutId: SharedLayoutId?
  var saveSensitive: Boolean
  fun state(getter: () -> T)
  fun persistentState(getter: () -> T?)
  fun actionContext(builder: ActionContextBuilder.() -> Unit)
  fun navigation(f: (T) -> Navigation?)
  fun header(provider: () -> ViewHeader)
  fun closingPolicy(f: ViewHandle<T>.() -> ViewClosingPolicy)
  fun statusBar(provider: () -> ViewStatusBar?)

  /** Runs the view's builder on this builder. */
  fun View<T>.builder(handle: ViewHandle<T>): ViewContent = build(this@ViewBuilder, handle)
}

interface ViewHandle<T> {
  val viewEntity: ViewEntity<T>
}

fun ViewHandle<*>.defaultClosingPolicy(): ViewClosingPolicy =
  if (viewEntity.isTool) toolClosingPolicy else closeableClosingPolicy(false)

/** Closing a tool view reports it, with the tool position it closes from. */
val ViewHandle<*>.toolClosingPolicy: ViewClosingPolicy
  get() = ViewClosingPolicy(closeable = true) { reportClosingViewEntity(viewEntity) }

/** Data a view adds to the action context of actions performed in it. */
interface ActionContextBuilder

data class ViewHeader(val displayName: String, val title: String, val icon: ThemeKey<String>?, val tooltip: String?) {
  constructor(displayName: String, icon: ThemeKey<String>?) : this(displayName, displayName, icon, null)
}

class ViewHeaderDescriptor(val provider: () -> ViewHeader)

/** Whether the user may close the view's tab; [onClose] runs in the change that closes it. */
class ViewClosingPolicy(val closeable: Boolean, val onClose: ChangeScope.() -> Unit = {})

class ViewClosingPolicyDescriptor(val provider: () -> ViewClosingPolicy)

data class ViewStatusBar(val text: String)

class ViewStatusBarDescriptor(val provider: () -> ViewStatusBar?)

/** Gives a tool view the location it opens at when shown without one. */
fun interface DefaultLocationProvider {
  fun defaultLocation(): Any?
}

/** Turns a location into a navigation within an open view, or null when the view can't show it. */
class NavigationSupport<T>(val f: (T) -> Navigation?)

/** Moves an open view to a location; a plain suspend lambda, so that `{ }` is the no-op one. */
typealias Navigation = suspend () -> Unit

suspend fun Navigation.navigate() = invoke()

data class RecentNavigationKey(val key: String)
