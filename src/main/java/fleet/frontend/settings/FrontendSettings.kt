package fleet.frontend.settings

import fleet.api.Os
import fleet.common.settings.SettingsKey
import fleet.common.settings.localValue

/**
 * The local value over the key's default. Read in a query, it follows changes; on an OS the key is
 * not for, it is always the default.
 */
fun <T> queryFrontendSettings(key: SettingsKey<T>): T =
  if (key.availableOs?.contains(Os.local()) == false) key.defaultValue
  else key.localValue() ?: key.defaultValue
