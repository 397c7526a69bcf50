// Stand-in for fleet.api's workspace identity.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceId(val uid: String) {
  override fun toString(): String = uid

  companion object {
    fun fromString(s: String): WorkspaceId = WorkspaceId(s)
  }
}
