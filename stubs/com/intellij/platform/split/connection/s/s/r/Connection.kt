// Stand-in for the host's connection layer: a connection ([T]) holding what its peer sent, and the settings ([n]) that open one after the peer's delay.
package com.intellij.platform.split.connection.s.s.r

import com.intellij.platform.split.connection.s.r.s.R
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.delay
import kotlin.time.Duration

class T(private val received: String, private val lifetime: LifetimeDefinition) {
  val isOpen: Boolean get() = lifetime.isAlive

  /** The connection's input. */
  fun n(): Input = Input()

  inner class Input {
    /** Reads what the connection holds. */
    fun r(): R {
      check(isOpen) { "The connection is closed" }
      return R(received)
    }
  }
}

class n(private val peerDelay: Duration, private val peerSends: String) {
  /** Connects, taking [peerDelay]; the connection lives as long as [lifetime]. */
  suspend fun n(lifetime: LifetimeDefinition): T {
    delay(peerDelay)
    return T(peerSends, lifetime)
  }
}
