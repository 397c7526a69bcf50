/*
 * Adapts noria's presenter and perform scopes to editor actions and to intents. readEditorDynamic
 * declares the editor model as a required key and wraps each presentation in an
 * EditorPresenterScope; editorCallback then either hides the action or registers a callback whose
 * EditorPerformScope edits that same model through mutate. IntentPresenterScope instead registers
 * a callback that applies a database change in a plugin scope and waits for it to land.
 */
package fleet.frontend.actions

import andel.editor.MutableEditor
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.DataKey
import noria.model.PerformScope
import noria.model.Presenter
import noria.model.PresenterScope
import noria.model.Requirement
import noria.ui.components.editor.EditorModel
import noria.ui.components.editor.mutate

/**
 * Keys under which the editor entity and the last focused editor entity are put into an action's
 * data context.
 */
object FleetDataKeys {
  val editorEntity = DataKey<EditorEntity>("editorEntity")
  val lastEditorEntity = DataKey<EditorEntity>("lastEditorEntity")
}

class EditorPerformScope(private val scope: PerformScope, private val editorModel: EditorModel) {
  fun <T> getValue(requirement: Requirement<T>): T = scope.getValue(requirement)

  fun mutate(f: MutableEditor.() -> Unit) {
    editorModel.mutate(f)
  }
}

class EditorPresenterScope(private val scope: PresenterScope, private val editorModel: EditorModel) {
  fun <T> getValue(requirement: Requirement<T>): T = scope.getValue(requirement)

  fun setHidden(hidden: Boolean) {
    scope.hidden = hidden
  }

  /**
   * With updateContent false the callback is always registered, so read-only editors still run
   * read actions.
   */
  fun editorCallback(updateContent: Boolean = false, fn: EditorPerformScope.() -> Unit) {
    // Text edits need a writable editor; on a read-only one the command goes to the next action.
    if (updateContent && !editorModel.editor.writable) setHidden(true)
    else scope.callback { EditorPerformScope(this, editorModel).fn() }
  }
}

/** Presents against the editor model in context, which the action therefore requires. */
fun ActionBuilder.readEditorDynamic(present: EditorPresenterScope.() -> Unit): Presenter {
  // Declared as required while building, so the action is skipped whenever no editor model is in
  // context and getValue below always finds one.
  val editorModelKey = required(CommonDataKeys.editorModel)
  return dynamic { EditorPresenterScope(this, getValue(editorModelKey)).present() }
}

fun ActionBuilder.readEditorCallback(performEditor: EditorPerformScope.() -> Unit): Presenter =
  readEditorDynamic { editorCallback(false, performEditor) }

/**
 * updateContent defaults to true here, so a write action is hidden on a read-only editor unless
 * the caller passes false.
 */
fun ActionBuilder.writeEditorCallback(updateContent: Boolean = true, performEditor: EditorPerformScope.() -> Unit): Presenter =
  readEditorDynamic { editorCallback(updateContent, performEditor) }

class IntentPresenterScope(private val scope: PresenterScope) {
  fun <T> getValue(requirement: Requirement<T>): T = scope.getValue(requirement)

  fun setName(name: String) {
    scope.name = name
  }

  /** Performing runs [body] as a change of [pluginScope]; the action finishes when it has landed. */
  fun intentCallback(pluginScope: PluginScope, body: ChangeScope.() -> Unit) {
    // Launched in the perform scope's coroutine scope, so performAction does not return until the
    // change has been applied.
    scope.callback { coroutineScope.launch { pluginScope.changeAsync(body).join() } }
  }
}

/**
 * Unlike the editor presenters, no key is required by default; the present block declares what it
 * reads.
 */
fun ActionBuilder.intent(present: IntentPresenterScope.() -> Unit): Presenter =
  dynamic { IntentPresenterScope(this).present() }
