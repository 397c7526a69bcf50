package fleet.frontend

import kotlinx.serialization.Serializable

/**
 * Which settings tool opens; serialized by constant name.
 */
@Serializable
enum class SettingsTool {
  Old, New
}
