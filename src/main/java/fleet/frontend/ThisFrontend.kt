package fleet.frontend

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * What this frontend is: set by the start before anything reads it.
 */
object ThisFrontend {
  @Volatile
  var supervisor: Boolean = false

  // The workspace's root directories; an empty-state frontend has none.
  @Volatile
  var roots: List<String> = emptyList()

  // Completed when the frontend is asked to close; the start ends the program on it.
  val closed: CompletableJob = Job()
}

fun isSupervisor(): Boolean = ThisFrontend.supervisor

fun isWorkspaceWithoutRoots(): Boolean = ThisFrontend.roots.isEmpty()

fun closeFrontend() {
  ThisFrontend.closed.complete()
}
