/*
 * Declares the islands-layout settings as IslandsLayoutKey values, each built from a dotted
 * setting name under ui.experimental, a kotlinx serializer for the value type, and two values of
 * that type. Across the keys the first value is false, Old, Rectangular, Full or Regular, and the
 * second is true, New, NewDynamic, Highlight, Large or a rounded style. Nine of these keys are
 * read through .current by islandsLayoutCompositionLocalSettingsProvider and handed to the UI as
 * composition locals.
 */
package fleet.frontend

import kotlinx.serialization.builtins.serializer
import noria.ui.components.ListItemsStyle
import noria.ui.components.MainToolbar
import noria.ui.components.MenuItemsStyle
import noria.ui.components.ProgressIndicators
import noria.ui.components.ScrollbarStyle
import noria.ui.components.SplitterStyle
import noria.ui.components.TabsStyle
import noria.ui.components.TreeItemStyle

/**
 * A singleton object, so every caller shares the same key instances.
 */
object IslandsLayoutKeys {
  /**
   * A plain Boolean flag whose two values are false and true.
   */
  val EditorEmptyState: IslandsLayoutKey<Boolean> =
    IslandsLayoutKey(
      "ui.experimental.editor.emptyState",
      Boolean.serializer(),
      false,
      true
    )

  /**
   * Published to the UI as localSplitterStyle by the provider in IslandsLayout.kt.
   */
  val SplitterStyleKey: IslandsLayoutKey<SplitterStyle> =
    IslandsLayoutKey(
      "ui.experimental.splitterStyle",
      SplitterStyle.serializer(),
      SplitterStyle.Full,
      SplitterStyle.Highlight
    )

  /**
   * SplitterWidth is not imported, so it resolves from this package rather than from
   * noria.ui.components.
   */
  val PanelsSplitterWidthKey: IslandsLayoutKey<SplitterWidth> =
    IslandsLayoutKey(
      "ui.experimental.panels.splitterWidth",
      SplitterWidth.serializer(),
      SplitterWidth.Regular,
      SplitterWidth.Large
    )

  val ScrollbarStyleKey: IslandsLayoutKey<ScrollbarStyle> =
    IslandsLayoutKey(
      "ui.experimental.scrollbarStyle",
      ScrollbarStyle.serializer(),
      ScrollbarStyle.Rectangular,
      ScrollbarStyle.Round
    )

  val TreeItemStyleKey: IslandsLayoutKey<TreeItemStyle> =
    IslandsLayoutKey(
      "ui.experimental.treeItemStyle",
      TreeItemStyle.serializer(),
      TreeItemStyle.Rectangular,
      TreeItemStyle.RoundWithoutRightClipping
    )

  /**
   * Its values come from the PanelsStyle enum, whose only constants are Rectangular and Rounded.
   */
  val PanelsStyleKey: IslandsLayoutKey<PanelsStyle> =
    IslandsLayoutKey(
      "ui.experimental.panelsStyle",
      PanelsStyle.serializer(),
      PanelsStyle.Rectangular,
      PanelsStyle.Rounded
    )

  val PanelsPreserveSplitterKey: IslandsLayoutKey<Boolean> =
    IslandsLayoutKey(
      "ui.experimental.preserveSplitter",
      Boolean.serializer(),
      false,
      true
    )

  val MainToolbarKey: IslandsLayoutKey<MainToolbar> =
    IslandsLayoutKey(
      "ui.experimental.mainToolbar",
      MainToolbar.serializer(),
      MainToolbar.Old,
      MainToolbar.New
    )

  val ProgressIndicatorsKey: IslandsLayoutKey<ProgressIndicators> =
    IslandsLayoutKey(
      "ui.experimental.mainToolbar",
      ProgressIndicators.serializer(),
      ProgressIndicators.Old,
      ProgressIndicators.New
    )

  /**
   * A Boolean that the provider publishes as useRoundedSelection.
   */
  val RoundedSelectionKey: IslandsLayoutKey<Boolean> =
    IslandsLayoutKey(
      "ui.experimental.selection.rounded",
      Boolean.serializer(),
      false,
      true
    )

  /**
   * Its second value is NewDynamic, and the provider publishes this key as localTabsStyle.
   */
  val TabsStyleKey: IslandsLayoutKey<TabsStyle> =
    IslandsLayoutKey(
      "ui.experimental.tabs",
      TabsStyle.serializer(),
      TabsStyle.Old,
      TabsStyle.NewDynamic
    )

  val GotoPanelStyleKey: IslandsLayoutKey<GotoPanelStyle> =
    IslandsLayoutKey(
      "ui.experimental.gotoPanel",
      GotoPanelStyle.serializer(),
      GotoPanelStyle.Old,
      GotoPanelStyle.New
    )

  val ListItemsStyleKey: IslandsLayoutKey<ListItemsStyle> =
    IslandsLayoutKey(
      "ui.experimental.listItems",
      ListItemsStyle.serializer(),
      ListItemsStyle.Rectangular,
      ListItemsStyle.Round
    )

  /**
   * IslandsLayout.kt refers to this key by its lowercase name, so renaming it means changing both
   * places.
   */
  val menuItemsStyleKey: IslandsLayoutKey<MenuItemsStyle> =
    IslandsLayoutKey(
      "ui.experimental.menuItems",
      MenuItemsStyle.serializer(),
      MenuItemsStyle.Rectangular,
      MenuItemsStyle.Round
    )

  val SettingsToolKey: IslandsLayoutKey<SettingsTool> =
    IslandsLayoutKey(
      "ui.experimental.settingsTool",
      SettingsTool.serializer(),
      SettingsTool.Old,
      SettingsTool.New
    )

  val IntelinesStyleKey: IslandsLayoutKey<IntelinesStyle> =
    IslandsLayoutKey(
      "ui.experimental.intelines",
      IntelinesStyle.serializer(),
      IntelinesStyle.Old,
      IntelinesStyle.New
    )
}
