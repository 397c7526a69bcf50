/*
 * Models a tab group as a rhizomedb layout entity that tracks an ordered list of child entity ids,
 * the active child, an optional preview tab, a history of shown children and a navigation history
 * it owns. showChild, replaceChild and detachChild are the paths that change the group, and each
 * of them keeps the active child and the history in step. A child that becomes active has its id
 * moved to the end of the history, so the last entry is the most recently shown child. All writes
 * run inside a ChangeScope.
 */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.common.log
import fleet.frontend.actions.entity
import fleet.frontend.navigation.NavigationHistoryEntity
import fleet.frontend.navigation.isTool
import fleet.util.PersistentListSerializer
import fleet.util.toBifurcan
import fleet.util.bifurcan.List
import kotlinx.collections.immutable.PersistentList
import kotlinx.serialization.builtins.serializer
import noria.model.ActionOwnerId

data class TabGroupEntity(
  override val eid: Int,
) : LayoutEntity {
  companion object : EntityType<TabGroupEntity>(TabGroupEntity::class, ::TabGroupEntity, LayoutEntity) {
    val TabsOrderAttr = optionalValue("tabsOrder", List.serializer(Int.serializer()))
    val ActiveAttr = optionalRef<LayoutEntity>("active")
    val PreviewAttr = optionalRef<TabEntity>("preview")
    /**
     * Each eid appears here at most once, because every append in this class first removes that
     * eid.
     */
    val HistoryAttr = requiredValue("history", PersistentListSerializer(Int.serializer()))

    val NavigationHistoryAttr = requiredRef<NavigationHistoryEntity>(
      "navigationHistory",
      RefFlags.CASCADE_DELETE,
      RefFlags.UNIQUE
    )
  }

  /**
   * When the attribute is unset, reads return an empty list. Writes fail if no change scope is
   * active.
   */
  var order: List<Int>
    get() = getOptional(TabsOrderAttr) ?: List()
    set(value) {
      requireChangeScope { this@TabGroupEntity[TabsOrderAttr] = value }
    }

  val active: LayoutEntity? by ActiveAttr
  val preview: TabEntity? by PreviewAttr
  val history: PersistentList<Int> by HistoryAttr
  val navigationHistory: NavigationHistoryEntity by NavigationHistoryAttr

  override val focusedChild: LayoutEntity?
    get() {
      return active
    }

  override fun isChildVisible(child: LayoutEntity): Boolean {
    return child == active
  }

  override fun ChangeScope.showChild(child: LayoutEntity, opts: ShowOpts) {
    if (opts.activate) {
      this@TabGroupEntity[ActiveAttr] = child

      // The id is removed before it is appended, which moves it to the end: activating 5 in a
      // history of [3,5,7] gives [3,7,5].
      val newHistory = history.builder().apply {
        removeIf { it == child.eid }
        add(child.eid)
      }.build()

      this@TabGroupEntity[HistoryAttr] = newHistory

      // A tab whose content is still Loading has no view yet, so nothing is added to the
      // navigation history.
      if (opts.savePositionInHistory && child is TabEntity) {
        when (val content = child.content) {
          is TabContent.Loading -> {
          }
          is TabContent.Realized -> {
            content.viewEntity.addToNavigationHistory(this, true)
          }
        }
      }
    }

    // This runs whether or not opts.activate is set, so the tool-selected event is logged on every
    // showChild call for a realized tool tab.
    if (child is TabEntity) {
      when (val content = child.content) {
        is TabContent.Loading -> {
        }
        is TabContent.Realized -> {
          if (content.viewEntity.isTool) {
            log(FusLayoutToolEvents.toolSelectedEvent,
                ActionOwnerId.entity(content.viewEntity as ActionOwnerEntity).id,
                toToolPosition()?.name)
          }
        }
      }
    }

    if (opts.focusHeader && child is TabEntity) {
      child[TabEntity.HeaderFocusedAttr] = true
    }
  }

  override fun replaceChild(
    changeScope: ChangeScope,
    oldChild: LayoutEntity,
    newChild: LayoutEntity,
    savePositionInHistory: Boolean,
  ) {
    super.replaceChild(changeScope, oldChild, newChild, savePositionInHistory)
    // The new child takes the old child's slot: replacing 9 in [4,9,2] with 11 gives [4,11,2]. The
    // require runs after super.replaceChild has already executed.
    val oldChildIndex = order.indexOf(oldChild.eid)
    require(oldChildIndex != -1) { "Replace expects old layout to contain in tabs" }
    order = order.set(oldChildIndex, newChild.eid)

    with(changeScope) {
      if (active == oldChild) {
        this@TabGroupEntity[ActiveAttr] = newChild
        setLayoutShowCounterFromAnotherLayout(newChild, oldChild)

        // Both ids are removed first, so the old child disappears from the history and the new
        // child appears exactly once, at the end.
        val newHistory = history.builder().apply {
          removeIf { it == newChild.eid || it == oldChild.eid }
          add(newChild.eid)
        }.build()

        this@TabGroupEntity[HistoryAttr] = newHistory

        if (savePositionInHistory && newChild is TabEntity) {
          when (val content = newChild.content) {
            is TabContent.Loading -> {
            }
            is TabContent.Realized -> {
              content.viewEntity.addToNavigationHistory(this, true)
            }
          }
        }
      }
      else {
        // When the old child was not active, its id is dropped from the history, but the new child
        // is not added.
        this@TabGroupEntity[HistoryAttr] = history.removeAll { it == oldChild.eid }
      }

      if (preview == oldChild && newChild is TabEntity) {
        this@TabGroupEntity[PreviewAttr] = newChild
      }
    }
  }

  override fun detachChild(changeScope: ChangeScope, child: Int) {
    with(changeScope) {
      // Ids whose entity no longer exists are filtered out of both parts of the order before the
      // parts are joined again.
      val (left, right) = order.leftAndRight(child).let { (allLeft, allRight) ->
        allLeft.filter { entity(it) != null }.toBifurcan() to allRight.filter { entity(it) != null }.toBifurcan()
      }
      order = left.concat(right)

      // The history is purged first, so that the fallback below never picks the detached child or
      // a deleted entity.
      this@TabGroupEntity[HistoryAttr] = history.removeAll { it == child || entity(it) == null }

      val currentActive = active

      // A new active child is also chosen when nothing was active.
      if (currentActive?.eid == child || currentActive == null) {
        // Prefer the most recently shown tab, then the nearest remaining neighbour
        val newActive = (history.lastOrNull() ?: left.lastOrNull() ?: right.firstOrNull())?.let {
          LayoutEntity.byEID(it)
        }

        this@TabGroupEntity[ActiveAttr] = newActive

        if (newActive != null) {
          val newHistory = history.builder().apply {
            removeIf { it == newActive.eid }
            add(newActive.eid)
          }.build()

          this@TabGroupEntity[HistoryAttr] = newHistory

          // The focus counter changes only when this group has focus, while the show counter
          // always changes.
          if (isFocused()) {
            updateLayoutFocusCounter(newActive)
          }

          updateLayoutShowCounter(newActive)

          if (newActive is TabEntity) {
            when (val content = newActive.content) {
              is TabContent.Loading -> {
              }
              is TabContent.Realized -> {
                content.viewEntity.addToNavigationHistory(changeScope, true)
              }
            }
          }
        }
      }

      if (preview?.eid == child)
        this@TabGroupEntity[PreviewAttr] = null

      // This runs last, so it sees the final order, history, active child and preview.
      closeSplitAndHidePanelIfNeeded(changeScope, this@TabGroupEntity)
    }
  }
}
