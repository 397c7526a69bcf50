// Stand-in for the navigation part of fleet.api: a place in a file, and the ways to name a file.
package fleet.api

import kotlinx.serialization.Serializable

/** A file and, optionally, an offset in it. */
@Serializable
data class Location(val fileAddress: FileAddress, val offset: Long? = null)

@Serializable
sealed class FileDescriptor {
  /** An open document; the file address serves when the document is gone. */
  @Serializable
  data class Document(val documentId: String, val version: Long?, val fallbackFileAddress: FileAddress?) : FileDescriptor()

  @Serializable
  data class Address(val fileAddress: FileAddress) : FileDescriptor()
}
