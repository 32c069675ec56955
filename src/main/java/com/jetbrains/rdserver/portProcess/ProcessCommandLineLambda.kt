/*
 * Suspending callable bound to one number that reads ProcessInfoUtil's current-OS entry for it,
 * widened to Long, and returns its nullable commandLine.
 */
package com.jetbrains.rdserver.portProcess

import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil

internal class ProcessCommandLineLambda(private val port: Int) {
  suspend operator fun invoke(): String? = ProcessInfoUtil.getForCurrentOs().get(port.toLong()).commandLine
}
