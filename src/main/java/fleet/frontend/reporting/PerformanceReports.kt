package fleet.frontend.reporting

object PerformanceReports {
  /** The start that later reports (a restored tab shown, say) are measured from. */
  data class StartupReportContext(val startedAtMillis: Long)

  fun captureContext(): StartupReportContext = StartupReportContext(System.currentTimeMillis())
}
