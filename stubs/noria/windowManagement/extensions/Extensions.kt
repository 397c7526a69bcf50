// Stand-in for noria.windowManagement.extensions: the rendering back ends and the desktop's
// window manager.
package noria.windowManagement.extensions

import fleet.util.Os

enum class RenderApis(val key: String) {
  Metal("metal"), Direct3D("direct3d"), OpenGL("opengl"), Software("software");

  companion object {
    /** The back end each platform renders with unless the user prefers another. */
    val default: RenderApis
      get() = when {
        Os.INSTANCE.isMac() -> Metal
        Os.INSTANCE.isWindows() -> Direct3D
        else -> OpenGL
      }
  }
}

/** The desktop the process runs under, or null when it has none (a console or CI). */
class WindowManager(val desktop: String?)

fun windowManager(): WindowManager = WindowManager(System.getenv("XDG_CURRENT_DESKTOP")?.takeIf { it.isNotEmpty() })
