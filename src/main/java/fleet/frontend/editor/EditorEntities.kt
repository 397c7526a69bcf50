/*
 * Holds the state of open editors as database entities. newEditor creates an EditorEntity with its
 * model and one EditorLayoutEntity referring to it, and getLayout finds that layout again through
 * the same reference. The layout keeps folds, folded ids, interlines and modals in optional
 * transient attributes and falls back to defaults when one is unset. Soft wrap is read from a
 * per-editor LinesLayoutEntity if one exists, else from the editor settings. Layout mutators need
 * an active change scope.
 */
package fleet.frontend.editor

import andel.editor.MultiCaretData
import andel.editor.MutableDocument
import andel.editor.MutableEditor
import andel.lines.Fold
import andel.lines.Interline
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.requireChangeScope
import fleet.api.FileAddress
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.settings.queryFrontendSettings
import kotlinx.serialization.builtins.serializer
import noria.ui.components.editor.EditorModel

/** A part of an open editor; it goes when the editor goes. */
interface EditorComponentEntity : DocumentComponentEntity {
  val editor: EditorEntity get() = getRequired(EditorAttr)

  companion object : Mixin<EditorComponentEntity>(EditorComponentEntity::class) {
    // CASCADE_DELETE_BY makes deleting the editor delete every component that refers to it.
    val EditorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
  }
}

class Folds(private val byId: Map<Long, Fold>) {
  fun findById(id: Long): Fold? = byId[id]
}

class EditorMarkup(val folds: Folds)

/** How an editor is laid out: its folds (and which are folded), interlines and open modals. */
data class EditorLayoutEntity(override val eid: EID) : EditorComponentEntity {
  val folds: Map<Long, Fold> get() = getOptional(foldsAttr) ?: emptyMap()
  /**
   * Until something stores the folded set, it is derived from the folds, e.g. folds {1: default
   * folded, 2: not} give {1}; after toggleFolds the stored set wins.
   */
  val folded: Set<Long> get() = getOptional(foldedAttr) ?: folds.filterValues { it.defaultFolded }.keys
  val interlines: Map<Long, Interline> get() = getOptional(interlinesAttr) ?: emptyMap()

  /** Modals over the editor, the topmost last. */
  val modalEntities: List<Entity> get() = (getOptional(modalEntitiesAttr) ?: emptyList()).filter { it.exists() }

  /**
   * Built anew on each read from the current folds.
   */
  val editorMarkup: EditorMarkup get() = EditorMarkup(Folds(folds))

  /** The topmost modal has the focus, else the editor itself. */
  val editorFocusPlace: Entity get() = modalEntities.lastOrNull() ?: editor

  /** Folds the first list and unfolds the second. */
  fun toggleFolds(fold: List<Fold>, unfold: List<Fold>) = requireChangeScope {
    // Maps folds to their ids by looking them up among the layout's folds, so a fold not in that
    // map is ignored.
    val ids = { fs: List<Fold> -> folds.filterValues { it in fs }.keys }
    // Added first and removed after, so a fold in both lists ends unfolded; e.g. folded {1}, fold
    // [2], unfold [1] gives {2}.
    this@EditorLayoutEntity[foldedAttr] = folded + ids(fold) - ids(unfold)
  }

  fun removeInterline(id: Long) = requireChangeScope {
    // Removing an id that is not present leaves the interlines unchanged.
    this@EditorLayoutEntity[interlinesAttr] = interlines - id
  }

  fun closeLastModal() = requireChangeScope {
    // Requires at least one modal; with none, last() throws NoSuchElementException.
    val modals = modalEntities
    this@EditorLayoutEntity[modalEntitiesAttr] = modals.dropLast(1)
    // The list is shortened before the modal is closed; popups close through their own close,
    // other modals are deleted.
    when (val last = modals.last()) {
      is EditorPopupEntity -> last.close()
      else -> delete(last)
    }
  }

  /**
   * Passing the mixin gives the layout the editor reference and its cascade delete.
   */
  companion object : EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity, EditorComponentEntity) {
    val foldsAttr = optionalTransient<Map<Long, Fold>>("folds")
    val foldedAttr = optionalTransient<Set<Long>>("folded")
    val interlinesAttr = optionalTransient<Map<Long, Interline>>("interlines")
    val modalEntitiesAttr = optionalTransient<List<Entity>>("modalEntities")
  }
}

/** An editor's own soft-wrap state, overriding the default setting. */
data class LinesLayoutEntity(override val eid: EID) : Entity {
  val editor: EditorEntity by editorAttr
  val softWrapEnabled: Boolean by softWrapEnabledAttr

  companion object : EntityType<LinesLayoutEntity>(LinesLayoutEntity::class, ::LinesLayoutEntity) {
    /**
     * UNIQUE allows at most one of these per editor, so the lookup in softWrapEnabled finds one or
     * none.
     */
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val softWrapEnabledAttr = requiredValue("softWrapEnabled", Boolean.serializer())
  }
}

/**
 * singleOrNull returns null both when the editor has no layout and when it has more than one.
 */
fun EditorEntity.getLayout(): EditorLayoutEntity? =
  entities(EditorComponentEntity.EditorAttr, this).filterIsInstance<EditorLayoutEntity>().singleOrNull()

/**
 * The property getter would otherwise compile to the same JVM signature as getLayout.
 */
@get:JvmName("layoutOf")
val EditorEntity.layout: EditorLayoutEntity? get() = getLayout()

val EditorEntity.multiCaret: MultiCaretData get() = model.editor.multiCaret

fun softWrapEnabledByDefault(editor: EditorEntity): Boolean = queryFrontendSettings(EditorSettingsKeys.softWrap)

/**
 * An editor without its own entry follows the softWrap setting.
 */
fun softWrapEnabled(editor: EditorEntity): Boolean =
  LinesLayoutEntity.editorAttr.entity(editor)?.softWrapEnabled ?: softWrapEnabledByDefault(editor)

/** Opens an editor on [text]: its document, model and layout. */
fun ChangeScope.newEditor(text: String, writable: Boolean, fileAddress: FileAddress?): EditorEntity {
  // The document starts with text; the file address may be null for an editor not tied to a file.
  val editor = new(EditorEntity) {
    it[EditorEntity.modelAttr] = EditorModel(MutableEditor(MutableDocument(text), writable))
    it[EditorEntity.fileAddressAttr] = fileAddress
  }
  // Created in the same change, so the editor is never observed without its layout.
  new(EditorLayoutEntity) { it[EditorComponentEntity.EditorAttr] = editor }
  return editor
}
