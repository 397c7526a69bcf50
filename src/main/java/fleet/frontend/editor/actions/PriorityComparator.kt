/*
 * TypeIntoEditor uses this comparator to sort typing hooks, then runs them in that order.
 */
package fleet.frontend.editor.actions

internal class PriorityComparator : Comparator<EditorTypingHookEntity> {
  override fun compare(first: EditorTypingHookEntity, second: EditorTypingHookEntity): Int {
    // Lower priority sorts first.
    return first.priority.compareTo(second.priority)
  }
}
