// Stand-in for the UI toolkit's action model: a builder records triggers, name aliases, tags and
// data keys and returns a presenter, which decides per data context whether and how it runs.
package noria.model

import kotlinx.coroutines.CoroutineScope

/** A typed key of the data context that an action is performed in. */
class DataKey<T>(val name: String) {
  override fun toString() = name
}

/** A data key as one action declared it; an absent optional key reads as null. */
class Requirement<T>(val key: DataKey<T>, val required: Boolean)

/** A key or mouse gesture that actions bind to by name. */
data class Trigger(val name: String)

data class ActionTag(val name: String)

val CARET_OR_SELECTION_CHANGE_ACTION_TAG = ActionTag("Caret or Selection Change")

/** Who owns an action (a view, a popup...), as a stable string. */
data class ActionOwnerId(val id: String) {
  companion object
}

class ActionBuilder {
  val triggers = ArrayList<Trigger>()
  val aliases = ArrayList<String>()
  val actionTags = LinkedHashSet<ActionTag>()
  val requirements = ArrayList<Requirement<*>>()

  fun shortcut(trigger: Trigger) {
    triggers.add(trigger)
  }

  fun nameAliases(vararg names: String) {
    aliases.addAll(names)
  }

  fun tags(vararg tags: ActionTag) {
    actionTags.addAll(tags)
  }

  fun <T> required(key: DataKey<T>): Requirement<T> = Requirement(key, true).also { requirements.add(it) }

  fun <T> optional(key: DataKey<T>): Requirement<T> = Requirement(key, false).also { requirements.add(it) }

  fun dynamic(present: PresenterScope.() -> Unit): Presenter = Presenter(present)

  fun callback(perform: PerformScope.() -> Unit): Presenter = Presenter { callback(perform) }
}

/** Run each time the action is looked up: it may hide the action, name it, and set what it does. */
class Presenter(val present: PresenterScope.() -> Unit)

fun buildAction(body: ActionBuilder.() -> Presenter): (ActionBuilder) -> Presenter = body

class PresenterScope(private val context: Map<DataKey<*>, Any?>) {
  var hidden: Boolean = false
  var name: String? = null
  var performer: (PerformScope.() -> Unit)? = null
    private set

  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(requirement: Requirement<T>): T = context[requirement.key] as T

  fun callback(perform: PerformScope.() -> Unit) {
    performer = perform
  }
}

class PerformScope(private val context: Map<DataKey<*>, Any?>, val coroutineScope: CoroutineScope) {
  var propagated: Boolean = false
    private set

  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(requirement: Requirement<T>): T = context[requirement.key] as T

  /** Declines: the next action bound to the same command runs instead. */
  fun propagate() {
    propagated = true
  }
}
