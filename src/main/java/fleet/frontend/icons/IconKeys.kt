/*
 * Names theme keys for icons, with the AI icons grouped under Ai.
 */
package fleet.frontend.icons

import noria.model.ThemeKey

object IconKeys {
  val locked: ThemeKey<String> = ThemeKey("locked")

  object Ai {
    val assistantTool: ThemeKey<String> = ThemeKey("ai.assistantTool")
  }
}
