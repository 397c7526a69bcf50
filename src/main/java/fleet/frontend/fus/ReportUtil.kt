package fleet.frontend.fus

import fleet.api.FileAddress

object ReportUtil {
  /** The file's extension, lower case; statistics never see the name itself. */
  fun getFileType(fileAddress: FileAddress): String =
    fileAddress.path.name.substringAfterLast('.', "").lowercase().ifEmpty { "none" }
}

/** Rounds down to a power of two, so that a reported size does not single out a file. */
fun anonymize2(value: Long): Long = java.lang.Long.highestOneBit(value)
