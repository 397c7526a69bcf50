/*
 * Converts a window layout saved in the version-18 format into the current WindowEntityData. The
 * window JSON is decoded and its fields are copied, then each tab group's children are decoded in
 * turn. Only editor entities are kept, and each becomes file navigation parameters.
 */
package fleet.frontend.layout.recovery

import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.NavigationLocation
import fleet.frontend.navigation.NavigationParameters
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.toNavigationParameters
import fleet.navigation.common.api.ViewLocation

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

internal fun migration18(info: LayoutInfo18): WindowEntityData {
  val window18 = Json.decodeFromJsonElement<WindowEntityData18>(info.jsonElement)
  return WindowEntityData(
    rect = window18.rect,
    screenId = window18.screenId,
    scale = window18.scale,
    verticalSplit = window18.verticalSplit,
    tabGroups = window18.tabGroups.map { li ->
      val tabGroup18 = Json.decodeFromJsonElement<TabGroupEntityData18>(li.jsonElement)
      TabGroupEntityData(
        visible = tabGroup18.visible,
        length = tabGroup18.length,
        active = tabGroup18.active,
        children = tabGroup18.children.mapNotNull<LayoutInfo18, NavigationParameters> {
          // Children of any other entity type return null, so mapNotNull drops them from the
          // migrated tab group.
          if (it.entityType == "fleet.frontend.editor.EditorLayoutEntity") {
            val editor18 = Json.decodeFromJsonElement<EditorLayoutEntityData18>(it.jsonElement)
            val location = NavigationLocation.File(
              fileAddress = editor18.fileAddress,
            )
            // When caretPositions is present it is used as is; otherwise each caretOffsets value n
            // becomes Offset(n, n, n). If both are null, the !! throws.
            @Suppress("DEPRECATION")
            val pos = editor18.caretPositions?.map { NavigationCaretPosition.Offset(it) }
                      ?: editor18.caretOffsets!!.map { NavigationCaretPosition.Offset(it, it, it) }
            ViewLocation(fileViewId, FileViewLocation(
              location = location,
              caretPositions = pos
            )).toNavigationParameters(FileViewLocation.serializer())
          } else null
        }
      )
    },
    maximized = window18.maximized
  )
}
