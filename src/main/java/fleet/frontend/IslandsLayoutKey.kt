/*
 * Holds a keyed, serializable value with a default and an islands-layout variant.
 */
package fleet.frontend

import kotlinx.serialization.KSerializer

class IslandsLayoutKey<T : Any>(
  val key: String,
  val kSerializer: KSerializer<T>,
  val defaultValue: T,
  private val islandsLayoutValue: T,
) {
  /**
   * Ignores defaultValue and returns the islands-layout value.
   */
  val current: T get() = islandsLayoutValue

  companion object {
    /**
     * Fixed to true.
     */
    val islandsEnabled: Boolean = true
  }
}
