/*
 * Fold backed by an input fold entity. It is folded and focusable by default.
 */
package fleet.frontend.editor.components

import andel.lines.Fold

open class EntityBasedInputFold(val id: Long, val entity: EditorInputFoldEntity) : Fold {
  var hasWidget: Boolean = false
    private set

  override val defaultFolded: Boolean
    get() = true

  override val focusable: Boolean
    get() = true

  /**
   * Equality ignores entity and hasWidget, so two folds with the same id are equal and hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is EntityBasedInputFold) { return false }
    return id == other.id
  }

  override fun hashCode(): Int = id.hashCode()
}
