/*
 * Suspending callable bound to one port that returns LsofInfoUtil's nullable PID list for that
 * port.
 */
package com.jetbrains.rdserver.portProcess

import com.jetbrains.rdserver.portForwarding.utils.LsofInfoUtil

internal class PidsUsingPortLambda(private val port: Int) {
  suspend operator fun invoke(): List<Int>? = LsofInfoUtil.getPidsUsingPort(port)
}
