// Stand-in for noria.ui.core's overlay hosts and window manager capabilities.
package noria.ui.core

import noria.windowManagement.extensions.WindowManager

/** Names the layer a popup is shown on. */
open class OverlayHostKey(val name: String)

/** The window's main overlay layer. */
object MainOverlayHost : OverlayHostKey("main")

/** Any desktop window manager moves windows by their custom title bar; without one nothing does. */
val WindowManager.supportsWindowDragging: Boolean
  get() = desktop != null
