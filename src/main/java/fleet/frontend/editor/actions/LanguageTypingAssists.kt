/*
 * Returns the onChar assists of a typing-assists entity, packaged as a plain function object.
 */
package fleet.frontend.editor.actions

import fleet.frontend.editor.typing.TypingAssist
import fleet.frontend.editor.typing.TypingAssistsEntity

internal object LanguageTypingAssists : (TypingAssistsEntity) -> List<TypingAssist> {
  override fun invoke(t: TypingAssistsEntity): List<TypingAssist> {
    return t.onChar
  }
}
