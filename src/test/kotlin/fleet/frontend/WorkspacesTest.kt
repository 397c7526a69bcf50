/*
 * Tests the recent-workspaces list against a real frontend. Each test writes
 * recent-workspaces.json into a fresh temporary data folder, starts the frontend on it with
 * frontendTest, and waits until the list has the expected shape. It then uses console commands or
 * ship start and stop, and checks the printed list, the file or the window. ThisFrontend.roots is
 * global, so the first test resets it in finally.
 */
package fleet.frontend

import com.jetbrains.rhizomedb.getOptional
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.recentWorkspaces
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

/** A data folder whose recent workspaces file holds [ships], each `ship id to its state's JSON`. */
private fun dataWithRecent(vararg ships: Pair<String, String>, type: (String) -> String = { "local" }): Path =
  Files.createTempDirectory("frontend").also { data ->
    data.resolve("recent-workspaces.json").writeText(
      ships.joinToString(",", "{", "}") { (id, state) -> """"$id": {"shipType": "${type(id)}", "shipState": {$state}}""" })
  }

/**
 * takeIf hands waitForNotNull null for every size but [size], so the list comes back only when it
 * has exactly that many entries.
 */
private suspend fun awaitList(size: Int) = waitForNotNull { recentWorkspaces().takeIf { it.size == size } }

/** The workspace ids of the list, once [ready] holds for them. */
private suspend fun awaitIds(ready: (Set<String>) -> Boolean) =
  waitForNotNull { RecentWorkspace.all().map { it.workspaceId.uid }.toSet().takeIf(ready) }

class WorkspacesTest {
  @Test
  fun `recent lists the workspaces, opens a stopped one and deletes one from the file`() {
    val dir = Files.createTempDirectory("ws").toString()
    // dir exists on disk. b has no name, only an open file inside dir that is never created.
    val data = dataWithRecent(
      "a" to """"workspaceId": "wa", "directories": ["$dir"], "name": "Alpha", "lastLoadedTime": 3, "isPersistent": true""",
      "b" to """"workspaceId": "wb", "openFiles": ["$dir/x.txt"], "lastLoadedTime": 2, "isPersistent": true""",
    )
    // Makes dir a root of the frontend while this test runs.
    ThisFrontend.roots = listOf(dir)
    try {
      frontendTest(data) {
        // Both persistent entries must be loaded first, or the listing below could be partial.
        awaitList(2)
        val console = TestConsole()
        // Numbering starts at 1. b has no name, so its line shows x.txt and then the file's full
        // path.
        assertEquals("1. Alpha $dir\n2. x.txt $dir/x.txt", console.run("recent"))
        console.run("recent open 1")
        // Opening entry 1 is expected to mark it (running) in the next listing.
        assertEquals("1. Alpha (running) $dir\n2. x.txt $dir/x.txt", console.run("recent"))
        console.run("recent delete 2")
        assertEquals("1. Alpha (running) $dir", console.run("recent"))
        // The deletion must reach the file on disk, checked by looking for b's quoted ship id.
        assertFalse("\"b\"" in data.resolve("recent-workspaces.json").readText())
      }
    }
    finally {
      ThisFrontend.roots = emptyList()
    }
  }

  @Test
  fun `the list drops stopped non-persistent ships, the supervisor ship and supervisor ships without supervised params`() {
    // bare and remote are supervisor ships, the rest local. The ship with id supervisor is local
    // and persistent, yet expected to be dropped. bare lacks supervisedShipParams and is dropped,
    // while remote has them.
    val data = dataWithRecent(
      "kept" to """"workspaceId": "w1", "isPersistent": true""",
      "stopped" to """"workspaceId": "w2"""",
      "running" to """"workspaceId": "w3"""",
      "supervisor" to """"workspaceId": "w4", "isPersistent": true""",
      "bare" to """"workspaceId": "w5", "isPersistent": true""",
      "remote" to """"workspaceId": "w6", "isPersistent": true, "supervisorName": "s", "supervisedShipParams": {"k": "v"}""",
    ) { if (it == "bare" || it == "remote") "supervisor" else "local" }
    frontendTest(data) {
      // The !! fails the test if frontendTest puts no ShipScope in the context.
      val ships = coroutineContext[ShipScope]!!
      // The first non-empty set is asserted, so w1 and w6 must appear together.
      assertEquals(setOf("w1", "w6"), awaitIds { it.isNotEmpty() })
      // A running ship counts even when it isn't persistent, and goes again when it stops.
      ships.start(ShipId("running"), RecentShipInfo(), TransientShipParameters())
      assertEquals(setOf("w1", "w3", "w6"), awaitIds { "w3" in it })
      ships.stop(ShipId("running"))
      // There is no assertion here: the test depends on this wait ending once w3 leaves.
      awaitIds { "w3" !in it }
    }
  }

  @Test
  fun `a failed recovery clears the requesting window's reuse flag`() {
    // The directory does not exist, so opening this entry cannot succeed.
    val data = dataWithRecent("gone" to """"workspaceId": "wg", "directories": ["/nonexistent/ws"], "isPersistent": true""")
    ThisFrontend.roots = emptyList()
    frontendTest(data) {
      awaitList(1)
      val window = lastFocusedWindow()
      // The native window gives the window its id; a frontend without roots offers it for reuse.
      change { window[WindowEntity.idAttr] = 7L }
      // Opening the entry is expected to throw IllegalStateException.
      assertFailsWith<IllegalStateException> { TestConsole().run("recent open 1") }
      // After the failure the window must no longer expect reuse, but it keeps id 7.
      assertFalse(window.expectingToBeReused)
      assertEquals(7L, window.getOptional(WindowEntity.idAttr))
    }
  }
}
