// Stand-in for the host's connection layer: the connect timeout, from the system property "split.connection.timeout.ms" (30 s by default).
package com.intellij.platform.split.connection.n.r.b

import kotlin.time.Duration.Companion.milliseconds

class T {
  class R {
    fun r(): Any = (System.getProperty("split.connection.timeout.ms")?.toLong() ?: 30_000L).milliseconds
  }
}
