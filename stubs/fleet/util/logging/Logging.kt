// Stand-in for fleet.util.logging: loggers that write to standard error, INFO and above unless
// the fleet.log.level system property says otherwise.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  private val level = Level.valueOf(System.getProperty("fleet.log.level", "INFO"))

  enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }

  val isTraceEnabled: Boolean get() = level <= Level.TRACE

  private fun log(at: Level, error: Throwable?, message: () -> Any?) {
    if (at < level) return
    System.err.println("[$at] $name: ${message()}" + (error?.let { " ($it)" } ?: ""))
  }

  fun trace(message: String) = log(Level.TRACE, null) { message }
  fun debug(message: () -> Any?) = log(Level.DEBUG, null, message)
  fun info(message: String) = log(Level.INFO, null) { message }
  fun info(message: () -> Any?) = log(Level.INFO, null, message)
  fun warn(message: () -> Any?) = log(Level.WARN, null, message)
  fun warn(error: Throwable, message: () -> Any?) = log(Level.WARN, error, message)
  fun error(message: () -> Any?) = log(Level.ERROR, null, message)
  fun error(error: Throwable, message: String) = log(Level.ERROR, error) { message }
  fun error(error: Throwable, message: () -> Any?) = log(Level.ERROR, error, message)
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())

  /** Names the logger after the file or class the lambda is written in. */
  fun logger(owner: () -> Unit): KLogger = KLogger(owner.javaClass.name.substringBefore('$'))
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)
