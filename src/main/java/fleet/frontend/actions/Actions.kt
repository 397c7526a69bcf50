package fleet.frontend.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import noria.model.ActionBuilder
import noria.model.ActionOwnerId
import noria.model.ActionTag
import noria.model.DataKey
import noria.model.PerformScope
import noria.model.Presenter
import noria.model.PresenterScope

/** The values an action is performed with, by data key. */
typealias DataContext = Map<DataKey<*>, Any?>

/** A registered action: what its builder recorded and the presenter it returned. */
data class ActionEntity(override val eid: EID) : Entity {
  val id by idAttr
  val builder by builderAttr
  val presenter by presenterAttr
  val pluginScope by pluginScopeAttr

  companion object : EntityType<ActionEntity>(ActionEntity::class, ::ActionEntity) {
    val idAttr = requiredValue<String>("id", indexing = Indexing.UNIQUE)
    val builderAttr = requiredTransient<ActionBuilder>("builder")
    val presenterAttr = requiredTransient<Presenter>("presenter")
    val pluginScopeAttr = requiredTransient<PluginScope>("pluginScope")
  }
}

class ActionsScope internal constructor() {
  internal val contributed = ArrayList<Pair<String, (ActionBuilder) -> Presenter>>()

  fun action(id: String, build: (ActionBuilder) -> Presenter) {
    contributed.add(id to build)
  }
}

/** Registers actions under their ids; they answer commands in registration order. */
@ContributionPoint
fun ContributionScope.actions(body: ActionsScope.() -> Unit) {
  for ((id, build) in ActionsScope().apply(body).contributed) {
    val builder = ActionBuilder()
    val presenter = build(builder)
    new(ActionEntity) {
      it[ActionEntity.idAttr] = id
      it[ActionEntity.builderAttr] = builder
      it[ActionEntity.presenterAttr] = presenter
      it[ActionEntity.pluginScopeAttr] = contributorScope
    }
  }
}

val SUPERVISOR_ALLOWED_ACTION_TAG = ActionTag("Supervisor Allowed")

/** Marks the action as one that may be performed on the user's behalf. */
fun ActionBuilder.allowSupervisor() {
  tags(SUPERVISOR_ALLOWED_ACTION_TAG)
}

fun ActionOwnerId.Companion.entity(e: Entity): ActionOwnerId = ActionOwnerId("entity/${e.eid}")

private class Presented(val action: ActionEntity, val scope: PresenterScope)

/**
 * The visible actions of live plugins that answer [command] (an id, name alias or trigger name)
 * and whose required keys are present, in registration order; each is presented when reached.
 */
private fun present(command: String, context: DataContext): Sequence<Presented> =
  ActionEntity.all().sortedBy { it.eid }.asSequence()
    .filter { a ->
      a.pluginScope.isActive &&
      (a.id == command || command in a.builder.aliases || a.builder.triggers.any { it.name == command }) &&
      a.builder.requirements.all { !it.required || context[it.key] != null }
    }
    .map { Presented(it, PresenterScope(context).apply(it.presenter.present)) }
    .filter { !it.scope.hidden && it.scope.performer != null }

/** The names under which the actions that [command] would run now are shown. */
fun presentedNames(command: String, context: DataContext): List<String> =
  present(command, context).map { it.scope.name ?: it.action.builder.aliases.firstOrNull() ?: it.action.id }.toList()

/**
 * Runs the actions answering [command] one after another until one does not propagate; true when
 * one ran. Returns once what the actions launched has finished.
 */
suspend fun performAction(command: String, context: DataContext): Boolean = coroutineScope {
  for (presented in present(command, context)) {
    val perform = PerformScope(context, this)
    presented.scope.performer!!.invoke(perform)
    if (!perform.propagated) return@coroutineScope true
  }
  false
}
