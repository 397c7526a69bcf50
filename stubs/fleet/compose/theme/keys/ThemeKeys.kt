// Stand-in for the compose theme keys: the keys every theme carries besides its colours.
package fleet.compose.theme.keys

import noria.model.ThemeKey

enum class ThemeKind { Light, Dark }

object ThemeKeys {
  val themeName = ThemeKey<String>("themeName")
  val themeKind = ThemeKey<ThemeKind>("themeKind")
}
