// Stand-in for the host's threading checks: the event-dispatch-thread check is real.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  @JvmStatic
  fun assertEventDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only; current thread: ${Thread.currentThread().name}" }
}
