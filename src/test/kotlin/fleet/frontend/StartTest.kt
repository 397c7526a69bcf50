/*
 * Checks that a first start over a data folder opens one window with only the main panel showing
 * and a tab for each file named. A second start over the same folder restores that tab without any
 * files being passed.
 */
package fleet.frontend

import fleet.frontend.layout.FleetWindowLayoutEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.layout
import fleet.frontend.layout.tabs
import fleet.frontend.layout.displayName
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StartTest {
  @Test
  fun `start opens a fresh window with the files named and recovers it on the next start`() {
    val data = java.nio.file.Files.createTempDirectory("frontend")
    val file = textFile("hello\n", "a.txt")
    frontendTest(data, listOf(file)) {
      val layout = WindowEntity.all().single().layout() as FleetWindowLayoutEntity
      assertTrue(layout.mainPanel.visible)
      assertFalse(layout.leftPanel.visible || layout.rightPanel.visible || layout.bottomPanel.visible)
      assertEquals(listOf("a.txt"), layout.mainPanel.active.tabs.map { it.displayName() })
    }
    // No files are passed here, so a.txt can only come from the layout stored when the first run
    // quit.
    frontendTest(data) {
      val layout = WindowEntity.all().single().layout() as FleetWindowLayoutEntity
      assertEquals(listOf("a.txt"), layout.mainPanel.active.tabs.map { it.displayName() })
    }
  }
}
