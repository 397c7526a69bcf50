// Stand-in for the font rasterisation defaults of each platform.
package fleet.compose.theme.text

import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontSmoothing
import fleet.util.Os

data class FontRasterSettings(val hinting: FontHinting, val smoothing: FontSmoothing, val subpixelPositioning: Boolean)

object FontRasterSettingsFleetDefaults {
  // macOS renders unhinted greyscale text; the others hint and use subpixel smoothing.
  fun defaultForCurrentPlatform(): FontRasterSettings = when {
    Os.INSTANCE.isMac() -> FontRasterSettings(FontHinting.None, FontSmoothing.AntiAlias, true)
    Os.INSTANCE.isWindows() -> FontRasterSettings(FontHinting.Normal, FontSmoothing.SubpixelAntiAlias, true)
    else -> FontRasterSettings(FontHinting.Slight, FontSmoothing.SubpixelAntiAlias, true)
  }
}
