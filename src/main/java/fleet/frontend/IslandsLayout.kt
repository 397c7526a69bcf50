/*
 * Exposes the current islands-layout settings to Compose code that runs inside a given content
 * block. One function reads the islands-enabled flag and nine style keys, and binds each to its
 * matching IslandsLayoutLocals composition local, so descendants get styles from the locals
 * instead of from the keys.
 */
package fleet.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import noria.NoriaContext
import noria.ui.components.IslandsLayoutLocals

/**
 * The content lambda, with its NoriaContext receiver, is passed as block, so it runs inside all
 * ten bindings; islandsEnabled is read directly while every style value comes from .current.
 */
@Composable
fun NoriaContext.islandsLayoutCompositionLocalSettingsProvider(content: NoriaContext.() -> Unit) =
  CompositionLocalProvider(
    IslandsLayoutLocals.localIsIslandsEnabled provides IslandsLayoutKey.islandsEnabled,
    IslandsLayoutLocals.localSplitterStyle provides IslandsLayoutKeys.SplitterStyleKey.current,
    IslandsLayoutLocals.localTreeItemStyle provides IslandsLayoutKeys.TreeItemStyleKey.current,
    IslandsLayoutLocals.localScrollbarStyle provides IslandsLayoutKeys.ScrollbarStyleKey.current,
    IslandsLayoutLocals.localMainToolbarStyle provides IslandsLayoutKeys.MainToolbarKey.current,
    IslandsLayoutLocals.localProgressStyle provides IslandsLayoutKeys.ProgressIndicatorsKey.current,
    IslandsLayoutLocals.useRoundedSelection provides IslandsLayoutKeys.RoundedSelectionKey.current,
    IslandsLayoutLocals.localListItemsStyle provides IslandsLayoutKeys.ListItemsStyleKey.current,
    IslandsLayoutLocals.localTabsStyle provides IslandsLayoutKeys.TabsStyleKey.current,
    IslandsLayoutLocals.localMenuItemsStyle provides IslandsLayoutKeys.menuItemsStyleKey.current,
    block = content
  )
