// Stand-in for fleet.common's workspace naming: the name a workspace gets from its roots.
package fleet.common

import fleet.dock.api.ShipState
import fleet.dock.connectors.directories
import fleet.dock.connectors.openFiles
import java.nio.file.Path

/** The last path segment of the workspace's first root (directory, else open file), or null without roots. */
fun ShipState.predefinedName(): String? =
  directories.ifEmpty { openFiles }.minOrNull()?.let { root -> Path.of(root).fileName?.toString() ?: root }
