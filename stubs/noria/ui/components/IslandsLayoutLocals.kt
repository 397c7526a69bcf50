// Stand-in for noria.ui.components' islands layout look: the style enums and the composition
// locals that components read them from.
package noria.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import kotlinx.serialization.Serializable

@Serializable
enum class SplitterStyle { Full, Highlight }

@Serializable
enum class ScrollbarStyle { Rectangular, Round }

@Serializable
enum class TreeItemStyle { Rectangular, RoundWithoutRightClipping }

@Serializable
enum class MainToolbar { Old, New }

@Serializable
enum class ProgressIndicators { Old, New }

@Serializable
enum class TabsStyle { Old, NewDynamic }

@Serializable
enum class ListItemsStyle { Rectangular, Round }

@Serializable
enum class MenuItemsStyle { Rectangular, Round }

/** Without a provider, components get the classic look. */
object IslandsLayoutLocals {
  val localIsIslandsEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
  val localSplitterStyle: ProvidableCompositionLocal<SplitterStyle> = compositionLocalOf { SplitterStyle.Full }
  val localTreeItemStyle: ProvidableCompositionLocal<TreeItemStyle> = compositionLocalOf { TreeItemStyle.Rectangular }
  val localScrollbarStyle: ProvidableCompositionLocal<ScrollbarStyle> = compositionLocalOf { ScrollbarStyle.Rectangular }
  val localMainToolbarStyle: ProvidableCompositionLocal<MainToolbar> = compositionLocalOf { MainToolbar.Old }
  val localProgressStyle: ProvidableCompositionLocal<ProgressIndicators> = compositionLocalOf { ProgressIndicators.Old }
  val useRoundedSelection: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
  val localListItemsStyle: ProvidableCompositionLocal<ListItemsStyle> = compositionLocalOf { ListItemsStyle.Rectangular }
  val localTabsStyle: ProvidableCompositionLocal<TabsStyle> = compositionLocalOf { TabsStyle.Old }
  val localMenuItemsStyle: ProvidableCompositionLocal<MenuItemsStyle> = compositionLocalOf { MenuItemsStyle.Rectangular }
}
