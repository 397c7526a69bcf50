package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.requireChangeScope
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass

/** An entity that actions can be performed in (a view, a popup, a layout). */
interface ActionOwnerEntity : Entity

/**
 * A node of a window's layout tree: the root layout, panels, tab groups, tabs and what they show.
 * Children point at their parent; deleting a parent deletes its children, and a deleted child is
 * detached from its parent.
 */
interface LayoutEntity : ActionOwnerEntity, RetractableEntity {
  companion object : Mixin<LayoutEntity>(LayoutEntity::class) {
    val parentAttr: Optional<LayoutEntity> = optionalRef("parent", RefFlags.CASCADE_DELETE_BY)
    val showCounterAttr: Optional<Long> = optionalTransient("showCounter")
    val focusCounterAttr: Optional<Long> = optionalTransient("focusCounter")
  }

  val parent: LayoutEntity? get() = getOptional(parentAttr)

  val children: List<LayoutEntity> get() = entities(parentAttr, this).toList()

  val focusedChild: LayoutEntity? get() = children.firstOrNull()

  /** When this layout was last shown or focused; higher is more recent. */
  val useCounter: Long
    get() = maxOf(getOptional(showCounterAttr) ?: 0L, getOptional(focusCounterAttr) ?: 0L)

  fun isFocused(): Boolean = parent?.let { it.isFocused() && it.focusedChild == this } ?: false

  fun isChildVisible(child: LayoutEntity): Boolean = true

  fun ChangeScope.showChild(child: LayoutEntity, opts: ShowOpts) {}

  fun detachChild(changeScope: ChangeScope, child: EID) {}

  /** [newChild] takes [oldChild]'s place under this layout; [oldChild] is left without a parent. */
  fun replaceChild(changeScope: ChangeScope, oldChild: LayoutEntity, newChild: LayoutEntity, savePositionInHistory: Boolean) {
    with(changeScope) {
      newChild[parentAttr] = this@LayoutEntity
      oldChild[parentAttr] = null
    }
  }

  fun replaceChild(oldChild: LayoutEntity, newChild: LayoutEntity, savePositionInHistory: Boolean) =
    requireChangeScope { replaceChild(this, oldChild, newChild, savePositionInHistory) }

  override fun onRetract(): RetractableEntity.Callback {
    val parent = parent
    val eid = eid
    return RetractableEntity.Callback {
      // The parent learns of the deletion once the child is gone, unless it goes too.
      if (parent != null && parent.exists()) parent.detachChild(this, eid)
    }
  }
}

private val layoutCounter = AtomicLong()

fun ChangeScope.updateLayoutShowCounter(layout: LayoutEntity) {
  layout[LayoutEntity.showCounterAttr] = layoutCounter.incrementAndGet()
}

fun ChangeScope.updateLayoutFocusCounter(layout: LayoutEntity) {
  layout[LayoutEntity.focusCounterAttr] = layoutCounter.incrementAndGet()
}

fun ChangeScope.setLayoutShowCounterFromAnotherLayout(layout: LayoutEntity, another: LayoutEntity) {
  layout[LayoutEntity.showCounterAttr] = another.getOptional(LayoutEntity.showCounterAttr)
}

/**
 * Shows [layout]: each ancestor shows the child on the way to it (activating, revealing and
 * focusing as [opts] say), and the layouts on the way count as used.
 */
fun ChangeScope.show(layout: LayoutEntity, opts: ShowOpts) {
  var child = layout
  while (true) {
    val parent = child.parent ?: break
    with(parent) { showChild(child, opts) }
    child = parent
  }
  generateSequence(layout) { it.parent }.forEach {
    if (opts.activate) updateLayoutShowCounter(it)
    if (opts.focus) updateLayoutFocusCounter(it)
  }
  val pin = opts.pin
  if (pin != null && layout is TabEntity) layout[TabEntity.IsPinnedAttr] = pin
}

/**
 * The layout that holds the outermost [kClass] ancestor of this one (for a tab group: the window's
 * root layout); this layout itself when no ancestor is a [kClass].
 */
fun LayoutEntity.parentOrSelf(kClass: KClass<out LayoutEntity>): LayoutEntity? =
  generateSequence(this) { it.parent }.lastOrNull { kClass.isInstance(it) }?.parent ?: this

/** The tab this layout is shown in, itself included. */
fun LayoutEntity.tab(): TabEntity? = generateSequence(this) { it.parent }.firstNotNullOfOrNull { it as? TabEntity }
