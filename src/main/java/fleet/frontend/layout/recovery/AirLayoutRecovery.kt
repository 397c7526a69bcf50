package fleet.frontend.layout.recovery

import fleet.dock.api.LocalStorageKey
import fleet.util.logging.KLoggers

internal object AirLayoutRecovery {
  internal val logger = KLoggers.logger(AirLayoutRecovery::class)
  /**
   * Changing either argument makes data stored under the previous key unreachable.
   */
  internal val LocalStorageKey: LocalStorageKey = LocalStorageKey("air-layout-recovery", "1")
}
