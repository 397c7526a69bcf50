package fleet.frontend

import kotlinx.serialization.Serializable

/**
 * Width of the splitters between panels; serialized by constant name.
 */
@Serializable
enum class SplitterWidth {
  Regular, Large
}
