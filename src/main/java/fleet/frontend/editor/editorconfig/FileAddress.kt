package fleet.frontend.editor.editorconfig

import andel.editor.MutableDocument
import fleet.api.FileAddress
import fleet.common.document.EditorEntity

/** The file shown by the editor of this document, if any. */
val MutableDocument.fileAddress: FileAddress?
  get() = EditorEntity.all().firstOrNull { it.model.editor.document === this }?.fileAddress
