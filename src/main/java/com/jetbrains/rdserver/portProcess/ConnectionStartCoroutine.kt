/*
 * Callable wrapper binding a connection of type n to a LifetimeDefinition; invoking it suspends on
 * connection.n(lifetimeDefinition) and returns the resulting T.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.platform.split.connection.s.s.r.T
import com.intellij.platform.split.connection.s.s.r.n
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

internal class ConnectionStartCoroutine(
    private val connection: n,
    private val lifetimeDefinition: LifetimeDefinition,
) {
  suspend operator fun invoke(): T = connection.n(lifetimeDefinition)
}
