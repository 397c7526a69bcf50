package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.settings.queryFrontendSettings
import fleet.util.EnumSet
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import noria.ui.components.split.SplitPart

@Serializable
enum class SplitLayout { Horizontal, Vertical }

enum class AvailableSplitLayout { Horizontal, Vertical }

/**
 * A panel of a window split into tab groups or nested split panels; [active] is the tab group of
 * the active split.
 */
data class SplitPanelEntity(override val eid: Int) : LayoutEntity {
  companion object : EntityType<SplitPanelEntity>(SplitPanelEntity::class, ::SplitPanelEntity, LayoutEntity) {
    val visibleAttr: Required<Boolean> = requiredValue("visible", Boolean.serializer())
    val availableLayoutsAttr: Required<EnumSet<AvailableSplitLayout>> = requiredTransient("availableLayouts")
    val activeIndexAttr: Required<Int> = requiredValue("activeIndex", Int.serializer())
    val splitLayoutAttr: Required<SplitLayout> = requiredValue("splitLayout", SplitLayout.serializer())
    val lastSplitRatioAttr: Required<Float> = requiredValue("lastSplitRatio", Float.serializer())
    val splitsAttr: Required<List<LayoutEntity>> = requiredTransient("splits")
    /** The panel's width or height as the user dragged it; unset until then. */
    val lengthAttr: Optional<Float> = optionalValue("length", Float.serializer())
  }

  val visible: Boolean by visibleAttr
  val availableLayouts: EnumSet<AvailableSplitLayout> by availableLayoutsAttr
  val activeIndex: Int by activeIndexAttr
  val splitLayout: SplitLayout by splitLayoutAttr
  val lastSplitRatio: Float by lastSplitRatioAttr
  val splits: List<LayoutEntity> by splitsAttr
  val length: Float? get() = getOptional(lengthAttr)

  val active: TabGroupEntity
    get() = when (val split = splits[activeIndex.coerceIn(splits.indices)]) {
      is SplitPanelEntity -> split.active
      else -> split as TabGroupEntity
    }

  fun findTabGroup(predicate: (TabGroupEntity) -> Boolean): TabGroupEntity? =
    splits.firstNotNullOfOrNull {
      when (it) {
        is SplitPanelEntity -> it.findTabGroup(predicate)
        is TabGroupEntity -> it.takeIf(predicate)
        else -> null
      }
    }

  override val focusedChild: LayoutEntity?
    get() = splits.getOrNull(activeIndex)

  override fun isChildVisible(child: LayoutEntity): Boolean = child in splits

  override fun ChangeScope.showChild(child: LayoutEntity, opts: ShowOpts) {
    // The focused split becomes the active one, where the next tabs open.
    if (opts.focus) {
      this@SplitPanelEntity[activeIndexAttr] = splits.indexOf(child).coerceAtLeast(0)
    }
  }

  override fun detachChild(changeScope: ChangeScope, child: EID) {
    with(changeScope) {
      val index = splits.indexOfFirst { it.eid == child }
      if (index < 0) return
      val rest = splits.filterIndexed { i, _ -> i != index }
      this@SplitPanelEntity[splitsAttr] = rest
      if (activeIndex >= index && activeIndex > 0) this@SplitPanelEntity[activeIndexAttr] = activeIndex - 1
    }
  }
}

/**
 * Adds an empty tab group to [panel] on the [splitPart] side, split as [layout]. A panel holds two
 * splits; a third one splits the active split in two.
 */
fun ChangeScope.openNewSplit(panel: SplitPanelEntity, layout: SplitLayout, splitPart: SplitPart = SplitPart.SECOND): TabGroupEntity {
  val splits = panel.splits
  if (splits.size >= 2) {
    val active = splits[panel.activeIndex]
    if (active is SplitPanelEntity) return openNewSplit(active, layout, splitPart)
    val nested = splitPanel(listOf(active as TabGroupEntity), panel.availableLayouts, visible = true)
    nested[LayoutEntity.parentAttr] = panel
    panel[SplitPanelEntity.splitsAttr] = splits.map { if (it == active) nested else it }
    return openNewSplit(nested, layout, splitPart)
  }
  val group = oneEmptyGroup().single()
  group[LayoutEntity.parentAttr] = panel
  panel[SplitPanelEntity.splitsAttr] = if (splitPart == SplitPart.FIRST) listOf(group) + splits else splits + group
  if (splitPart == SplitPart.FIRST && splits.isNotEmpty()) panel[SplitPanelEntity.activeIndexAttr] = panel.activeIndex + 1
  panel[SplitPanelEntity.splitLayoutAttr] = layout
  return group
}

/** The panel's other split, opened when the panel has only one. */
fun ChangeScope.getOrCreateSplit(panel: SplitPanelEntity): TabGroupEntity =
  panel.splits.takeIf { it.size > 1 }?.last() as? TabGroupEntity ?: openNewSplit(panel, panel.splitLayout)

/**
 * After [tabGroup] lost its last tab: a split of several closes (when the settings say so), and a
 * side panel whose only group it was hides.
 */
fun closeSplitAndHidePanelIfNeeded(changeScope: ChangeScope, tabGroup: TabGroupEntity) {
  if (tabGroup.tabs.isNotEmpty()) return
  val panel = tabGroup.parent as? SplitPanelEntity ?: return
  with(changeScope) {
    if (panel.splits.size > 1) {
      if (queryFrontendSettings(FleetFrontendSettingsKeys.closeEmptySplit)) tabGroup.delete()
    }
    else {
      val window = panel.parent as? WindowRootLayoutEntity
      if (window != null && window.mainPanel != panel) panel[SplitPanelEntity.visibleAttr] = false
    }
  }
}
