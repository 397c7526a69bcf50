// Stand-in for fleet.preferences: whether the process runs under tests.
package fleet.preferences

/** Set by the `frontend.testMode` system property. */
fun isFleetTestMode(): Boolean = System.getProperty("frontend.testMode").toBoolean()
