/*
 * Exposes a typing-assists entity's delete assists as a function object usable wherever a selector
 * is expected.
 */
package fleet.frontend.editor.actions

import fleet.frontend.editor.typing.TypingAssist
import fleet.frontend.editor.typing.TypingAssistsEntity

internal object TypingAssistsOnDelete : (TypingAssistsEntity) -> List<TypingAssist> {
  override fun invoke(ta: TypingAssistsEntity): List<TypingAssist> {
    return ta.onDelete
  }
}
