// Stand-in for androidx.compose.ui.text's font rasterisation options.
package androidx.compose.ui.text

import kotlinx.serialization.Serializable

@Serializable
enum class FontHinting { None, Slight, Normal, Full }

@Serializable
enum class FontSmoothing { None, AntiAlias, SubpixelAntiAlias }
