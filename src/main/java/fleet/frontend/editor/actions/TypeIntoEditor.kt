/*
 * Types text into the editor; when an entity exists and some character was Typed, it runs all
 * typing hooks in priority order and adds a history place.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import fleet.common.document.EditorEntity

internal class TypeIntoEditor(private val typedText: String, private val editor: EditorEntity?) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    val typingResult = editor.type(text = typedText, contentAssist = this.editor != null)
    if (this.editor != null && typingResult.any { it == TypingResult.Typed }) {
      // All hooks read the typed text and the entity through this one shared provider.
      val argProvider = TypingHookArgumentsProviderImpl(typedText, this.editor)
      EditorTypingHookEntity.all().sortedWith(PriorityComparator()).forEach {
        it.hook.onTyping(argProvider)
      }
      editor.addHistoryPlace()
    }
  }
}
