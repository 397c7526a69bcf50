/*
 * Declares the frontend's user settings as one singleton of typed keys. Each key pairs a stored
 * string identifier with a default value and a kotlinx serializer, and is limited to the local
 * settings location. Most defaults are fixed constants. Some are computed from the operating
 * system, the test mode or the platform's font and render defaults when the object is initialized.
 * Two are wrapped in `lazy`, so they are computed only on first read.
 */
package fleet.frontend

import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontSmoothing

import fleet.common.document.FileSizeThreshold
import fleet.common.document.MB
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.compose.theme.text.FontRasterSettingsFleetDefaults
import fleet.frontend.schema.PreferredRenderingApiKeyKind
import fleet.preferences.isFleetTestMode
import fleet.schema.protocol.ConfigSchema
import fleet.util.EnumSet
import fleet.util.Os

import kotlin.ReplaceWith

import kotlinx.serialization.builtins.serializer

import noria.ui.core.supportsWindowDragging
import noria.ui.events.Chord
import noria.windowManagement.extensions.RenderApis
import noria.windowManagement.extensions.windowManager

/**
 * Being an `object`, all properties are initialized together on first access. Every eager default
 * that depends on the OS, the platform or the test mode is therefore fixed at that moment.
 */
public object FleetFrontendSettingsKeys {
  public val theme: SettingsKey<String> =
    SettingsKey(
      key = "theme",
      defaultValue = "dark",
      String.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * `schemaKind` declares the allowed range 0.7 to 2.0 to the config schema. The default of 1.0
   * lies inside it. This declaration alone clamps nothing.
   */
  public val zoomLevel: SettingsKey<Float> =
    SettingsKey(
      key = "zoomLevel",
      defaultValue = 1.0f,
      Float.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
      schemaKind = ConfigSchema.FloatRange(min = 0.7f, max = 2.0f),
    )

  /**
   * Minimum threshold beyond which opening a file from disk is considered as big
   */
  public val localBigFileMinimumThreshold: SettingsKey<FileSizeThreshold> =
    SettingsKey(
      key = "localBigFileMinimumThreshold",
      defaultValue = 50.MB,
      FileSizeThreshold.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * The remote threshold of 20 MB is lower than the local one of 50 MB. A 30 MB file thus counts
   * as big when opened remotely but not when opened from disk.
   */
  public val remoteBigFileMinimumThreshold: SettingsKey<FileSizeThreshold> =
    SettingsKey(
      key = "remoteBigFileMinimumThreshold",
      defaultValue = 20.MB,
      FileSizeThreshold.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val closeEmptySplit: SettingsKey<Boolean> =
    SettingsKey(
      key = "closeEmptySplit",
      defaultValue = true,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val enableIndenter: SettingsKey<Boolean> =
    SettingsKey(key = "enableIndenter", defaultValue = true, Boolean.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))

  /**
   * The stored key `files.keyboardNavigation` differs from the property name. Renaming the
   * property keeps existing stored values, but editing the string orphans them.
   */
  public val filesKeyboardNavigation: SettingsKey<FilesKeyboardNavigation> =
    SettingsKey(
      key = "files.keyboardNavigation",
      defaultValue = FilesKeyboardNavigation.Select,
      FilesKeyboardNavigation.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * The value is in milliseconds, so the default of 1000 is one second.
   */
  public val inputSequenceTimeoutMilliseconds: SettingsKey<Int> =
    SettingsKey(
      key = "inputSequenceTimeoutMilliseconds",
      defaultValue = 1000,
      Int.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val keymap: SettingsKey<String> =
    SettingsKey(key = "keymap", defaultValue = "fleet", String.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))

  /**
   * This key replaces `useModifiedKeyIdentifiers` below. The two are stored under separate keys,
   * and nothing in this object carries a value from one to the other.
   */
  public val keyCodesForShortcutsWithModifiers: SettingsKey<KeyCodesForShortcutsWithModifiers> =
    SettingsKey(
      key = "keyCodesForShortcutsWithModifiers",
      defaultValue = KeyCodesForShortcutsWithModifiers.FromBaseLayer,
      KeyCodesForShortcutsWithModifiers.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * The key is still declared with its own identifier and a default of false, so existing reads
   * keep resolving. `ReplaceWith` only guides callers in the IDE.
   */
  @Deprecated("Replaced by `keyCodesForShortcutsWithModifiers`", ReplaceWith("keyCodesForShortcutsWithModifiers", "fleet.frontend.keyCodesForShortcutsWithModifiers"))
  public val useModifiedKeyIdentifiers: SettingsKey<Boolean> =
    SettingsKey(
      key = "useModifiedKeyIdentifiers",
      defaultValue = false,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  // On macOS, beeps for unhandled caps lock and escape chords; never elsewhere
  public val beepOnUnhandledInput: SettingsKey<UnhandledInputBeepConfiguration> =
    SettingsKey(
      key = "beepOnUnhandledInput",
      defaultValue = lazy {
        // On macOS the default is a `Complex` configuration built from the chords `capslock` and
        // `escape`. `mapNotNull` with `getOrNull` silently drops any name that fails to parse, so
        // the list may hold fewer than two chords, or none.
        if (Os.INSTANCE.isMac()) {
          UnhandledInputBeepConfiguration.Complex(
            listOf("capslock", "escape").mapNotNull { Chord.fromKeymapRepresentation(it).getOrNull() }
          )
        }
        else {
          // Every non-macOS platform gets `Never`. Inside `lazy`, this branch is chosen on first
          // read, not at object initialization.
          UnhandledInputBeepConfiguration.Never
        }
      },
      UnhandledInputBeepConfiguration.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val showShortcuts: SettingsKey<Boolean> =
    SettingsKey(key = "showShortcuts", defaultValue = false, Boolean.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))

  public val mergeDirectoriesInPlacesTree: SettingsKey<Boolean> =
    SettingsKey(
      key = "mergeDirectoriesInPlacesTree",
      defaultValue = true,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val createScratchOnNewFile: SettingsKey<Boolean> =
    SettingsKey(
      key = "createScratchOnNewFile",
      defaultValue = true,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * The default is computed eagerly: true on Windows or macOS, false on any other OS such as
   * Linux.
   */
  public val useSystemFileDialog: SettingsKey<Boolean> = SettingsKey(key = "useSystemFileDialog",
                                                                     defaultValue = Os.INSTANCE.isWindows() || Os.INSTANCE.isMac(),
                                                                     Boolean.serializer(),
                                                                     false,
                                                                     availableLocations = EnumSet.of(
                                                                       SettingsLocation.LOCAL))

  /**
   * The `||` short-circuits, so `windowManager()` is queried only on Linux. The result is true on
   * Linux only when the window manager supports window dragging. Wrapping it in `lazy` defers that
   * query until the default is first read.
   */
  private val customTitleBarDefaultValue = lazy { !Os.INSTANCE.isLinux() || windowManager().supportsWindowDragging }

  /**
   * This key shares the single lazy instance above, so the window-manager check runs at most once.
   */
  public val customTitleBarEnabled: SettingsKey<Boolean> =
    SettingsKey(
      key = "customTitleBarEnabled",
      defaultValue = customTitleBarDefaultValue,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * The stored identifier `fus.sendAllowed` differs from the property name.
   */
  public val fusAllowedKey: SettingsKey<Boolean> =
    SettingsKey(key = "fus.sendAllowed", defaultValue = true, Boolean.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))

  /**
   * As a `const`, this value is inlined into callers at compile time. Changing it requires
   * recompiling the code that uses it.
   */
  public const val fusAllowedKeyPriority: Int = 100

  /**
   * `fontHinting`, `fontEdging` and `allowSubpixelFontPositioning` each call
   * `defaultForCurrentPlatform()` separately and take one field from the result. All three must
   * come from the same platform defaults to stay consistent.
   */
  public val fontHinting: SettingsKey<FontHinting> =
    SettingsKey(
      key = "fontHinting",
      defaultValue = FontRasterSettingsFleetDefaults.defaultForCurrentPlatform().hinting,
      FontHinting.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val fontEdging: SettingsKey<FontSmoothing> =
    SettingsKey(
      key = "fontEdging",
      defaultValue = FontRasterSettingsFleetDefaults.defaultForCurrentPlatform().smoothing,
      FontSmoothing.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val allowSubpixelFontPositioning: SettingsKey<Boolean> =
    SettingsKey(
      key = "allowSubpixelFontPositioning",
      defaultValue = FontRasterSettingsFleetDefaults.defaultForCurrentPlatform().subpixelPositioning,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * A rendering API key indicating the currently preferred rendering API.
   */
  public val preferredRenderingApi: SettingsKey<String> =
    SettingsKey(
      key = "preferredRenderingApi",
      defaultValue = RenderApis.default.key,
      String.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
      schemaKind = PreferredRenderingApiKeyKind,
    )

  /**
   * Animations default to off when `isFleetTestMode()` is true at object initialization. A later
   * change to test mode does not alter this default.
   */
  public val animationEnabled: SettingsKey<Boolean> =
    SettingsKey(
      key = "animationEnabled",
      defaultValue = !isFleetTestMode(),
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * This setting is stored under `showEmptyStateOnLastClosedWindow`, not under the property name.
   * Its default is false on Windows and true elsewhere.
   */
  public val showEmptyWorkspaceOnLastClosedWindow: SettingsKey<Boolean> =
    SettingsKey(
      key = "showEmptyStateOnLastClosedWindow",
      defaultValue = !Os.INSTANCE.isWindows(),
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val restoreWorkspacesOnStartup: SettingsKey<Boolean> =
    SettingsKey(
      key = "restoreWorkspacesOnStartup",
      defaultValue = true,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  public val scrollLatching: SettingsKey<Boolean> =
    SettingsKey(
      key = "scrollLatching",
      defaultValue = true,
      Boolean.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * This key has no `schemaKind`, unlike `zoomLevel`. The schema therefore declares no range for
   * this float.
   */
  public val scrollSensitivity: SettingsKey<Float> =
    SettingsKey(
      key = "scrollSensitivity",
      defaultValue = 1f,
      Float.serializer(),
      false,
      availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    )

  /**
   * This is the only key here that also sets `availableOs`, limiting it to macOS. That uses
   * `fleet.api.Os.Macos`, a different type from the `fleet.util.Os` used for the other OS checks.
   * The stored identifier is `warn.before.quitting`.
   */
  public val safeQuitting: SettingsKey<Boolean> = SettingsKey(
    key = "warn.before.quitting",
    defaultValue = false,
    Boolean.serializer(),
    false,
    availableLocations = EnumSet.of(SettingsLocation.LOCAL),
    availableOs = EnumSet.of(fleet.api.Os.Macos),
  )

  /**
   * The stored identifier `collaboration.displayName` differs from the property name. Renaming the
   * property keeps existing values, but editing the string orphans them.
   */
  public val userName: SettingsKey<String> =
    SettingsKey("collaboration.displayName", defaultValue = "", String.serializer(), false, availableLocations = EnumSet.of(SettingsLocation.LOCAL))
}
