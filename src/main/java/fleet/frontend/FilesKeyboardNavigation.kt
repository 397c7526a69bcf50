package fleet.frontend

import kotlinx.serialization.Serializable

/**
 * What moving through the files tree with the keyboard does: only select the file, or open it too.
 */
@Serializable
enum class FilesKeyboardNavigation {
  Select, Open
}
