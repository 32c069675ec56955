// Stand-in for the host's cancellation: a section that cancellation does not interrupt, entered while its token is open.
package com.intellij.openapi.progress

import java.io.Closeable

object Cancellation {
  private val nonCancelable = ThreadLocal.withInitial { 0 }

  val isInNonCancelableSection: Boolean get() = nonCancelable.get() > 0

  @JvmStatic
  fun withNonCancelableSection(): Closeable {
    nonCancelable.set(nonCancelable.get() + 1)
    return Closeable { nonCancelable.set(nonCancelable.get() - 1) }
  }
}
