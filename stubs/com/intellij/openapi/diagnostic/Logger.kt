// Stand-in for the host's logger: writes to stderr; debug and trace lines only while the system property "log.debug" is "true".
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("log.debug") == "true"
  val isTraceEnabled: Boolean get() = isDebugEnabled

  private fun write(level: String, message: String?, t: Throwable?) {
    System.err.println("$level [$category] ${message.orEmpty()}")
    t?.printStackTrace()
  }

  fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message, null) }
  fun trace(t: Throwable) { if (isTraceEnabled) write("TRACE", t.message, t) }
  fun debug(message: String?, t: Throwable? = null) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun info(message: String?, t: Throwable? = null) = write("INFO", message, t)
  fun warn(message: String?, t: Throwable? = null) = write("WARN", message, t)
  fun warn(t: Throwable) = write("WARN", t.message, t)
  fun error(message: String?, t: Throwable? = null) = write("ERROR", message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(category.name)

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }

inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }

/**
 * This stub logs every failure as an error and returns null, cancellation exceptions included,
 * whereas the platform rethrows those.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it.message, it) }.getOrNull()
