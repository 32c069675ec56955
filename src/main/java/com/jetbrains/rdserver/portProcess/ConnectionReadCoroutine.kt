/*
 * Callable wrapper that suspends on connection.n().r() and returns its R result.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.platform.split.connection.s.r.s.R
import com.intellij.platform.split.connection.s.s.r.T

internal class ConnectionReadCoroutine(
    private val connection: T,
) {
  suspend operator fun invoke(): R = connection.n().r()
}
