package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.common.EventId
import fleet.common.fus.EventLogGroup
import kotlinx.serialization.builtins.serializer

/**
 * How a layout is shown. [open] puts a navigated view into a tab (else it is only created);
 * [activate] makes it the active one and reveals its panel; [focus] moves the window's focus there;
 * [pin] pins a tab or unpins it (null leaves it as it is).
 */
data class ShowOpts(
  val open: Boolean = true,
  val activate: Boolean = true,
  val focus: Boolean = false,
  val focusHeader: Boolean = false,
  val savePositionInHistory: Boolean = true,
  val window: WindowEntity = lastFocusedWindow(),
  val tabGroup: TabGroupEntity? = null,
  val source: LayoutEntity? = null,
  val openInSplit: Boolean = false,
  val reopenExistingTab: Boolean = false,
  val preferPreviewTab: Boolean = false,
  val pin: Boolean? = null,
)

/** Where a tool opens: a panel, or one half of a side panel. */
enum class ToolPosition {
  LeftPanel, LeftPanelTop, LeftPanelBottom,
  MainPanel,
  RightPanel, RightPanelTop, RightPanelBottom,
  BottomPanel, BottomPanelLeft, BottomPanelRight,
}

/** A position the user chose for a kind of tool, over its view type's default. */
data class ToolAnchor(override val eid: Int) : Entity {
  companion object : EntityType<ToolAnchor>(ToolAnchor::class, ::ToolAnchor) {
    val toolKindAttr: Required<String> = requiredValue("toolKind", String.serializer(), Indexing.UNIQUE)
    val positionAttr: Required<ToolPosition> = requiredTransient("position")
  }

  val position: ToolPosition by positionAttr
}

/** Views with the same id share one layout state. */
@JvmInline
value class SharedLayoutId(val id: String)

/** The position of the tool this group holds, from the panel and split it is in. */
fun TabGroupEntity.toToolPosition(): ToolPosition? {
  val panel = parent as? SplitPanelEntity ?: return null
  val single = panel.splits.size < 2
  val first = panel.splits.firstOrNull() == this
  return when (panel.windowPanel()) {
    WindowPanel.Main -> ToolPosition.MainPanel
    WindowPanel.Left -> if (single) ToolPosition.LeftPanel else if (first) ToolPosition.LeftPanelTop else ToolPosition.LeftPanelBottom
    WindowPanel.Right -> if (single) ToolPosition.RightPanel else if (first) ToolPosition.RightPanelTop else ToolPosition.RightPanelBottom
    WindowPanel.Bottom -> if (single) ToolPosition.BottomPanel else if (first) ToolPosition.BottomPanelLeft else ToolPosition.BottomPanelRight
    null -> null
  }
}

object FusLayoutToolEvents {
  val EventGroup: EventLogGroup = EventLogGroup("layout.tools", 1)
  val toolSelectedEvent: EventId = EventId(EventGroup.id, "tool.selected")
  val toolClosedEvent: EventId = EventId(EventGroup.id, "tool.closed")
}
