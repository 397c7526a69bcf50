/*
 * Finds which window panel holds a layout entity by walking parent links, and defines two action
 * tags.
 */
package fleet.frontend.layout

import noria.model.ActionTag

/**
 * Walks (child, parent) pairs upward until the parent is the FleetWindowLayoutEntity; a tab group
 * inside the left panel yields Left, while no such ancestor or an unmatched child yields null.
 */
fun LayoutEntity.windowPanel(): WindowPanel? =
    generateSequence(Pair(this, this.parent)) { (_, parent) ->
        parent?.let { Pair(parent, parent.parent) }
    }
        .firstOrNull { (_, parent) -> parent is FleetWindowLayoutEntity }
        ?.let { (child, windowLayout) ->
            windowLayout as FleetWindowLayoutEntity
            when (child) {
                windowLayout.bottomPanel -> WindowPanel.Bottom
                windowLayout.leftPanel -> WindowPanel.Left
                windowLayout.mainPanel -> WindowPanel.Main
                windowLayout.rightPanel -> WindowPanel.Right
                else -> null
            }
        }

fun LayoutEntity.isInPanel(panel: WindowPanel): Boolean =
    windowPanel() == panel

internal val JUMP_TO_TOOL_ACTION_TAG = ActionTag("Jump to Tool")

internal val NEW_TOOL_ACTION_TAG = ActionTag("New Tool")
