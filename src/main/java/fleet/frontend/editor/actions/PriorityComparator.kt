package fleet.frontend.editor.actions

internal class PriorityComparator<T> : Comparator<T> {
  override fun compare(p0: T, p1: T): Int {
    // Lower priority sorts first; elements that are not EditorTypingHookEntity throw
    // ClassCastException.
    return (p0 as EditorTypingHookEntity).priority.compareTo((p1 as EditorTypingHookEntity).priority)
  }
}
