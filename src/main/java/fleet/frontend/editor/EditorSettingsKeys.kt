package fleet.frontend.editor

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.EnumSet
import kotlinx.serialization.builtins.serializer

object EditorSettingsKeys {
  /** Double-click selects a camel-case hump instead of the whole word. */
  val honorCamelHumps: SettingsKey<Boolean> =
    SettingsKey(key = "editor.honorCamelHumps", defaultValue = false, Boolean.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))

  /** Opening a file may reuse the tab group's preview tab. */
  val previewTab: SettingsKey<Boolean> =
    SettingsKey(key = "editor.previewTab", defaultValue = true, Boolean.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))

  /** Editors wrap long lines unless an editor says otherwise. */
  val softWrap: SettingsKey<Boolean> =
    SettingsKey(key = "editor.softWrap", defaultValue = false, Boolean.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))
}
