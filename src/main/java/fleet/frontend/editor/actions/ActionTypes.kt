/*
 * Short names for the function shapes editor actions use: builders, editor mutations and
 * perform-scope callbacks.
 */
package fleet.frontend.editor.actions

import andel.editor.MutableEditor
import fleet.frontend.actions.EditorPerformScope
import noria.model.ActionBuilder
import noria.model.Presenter

internal typealias ActionBuilderFn = (ActionBuilder) -> Presenter

internal typealias MutableEditorFn = (MutableEditor) -> Unit

internal typealias EditorPerformScopeFn = (EditorPerformScope) -> Unit
