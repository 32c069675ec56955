package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/**
 * The port-forwarding manager the host creates: a client's reversed port needs the controlling client's confirmation,
 * every other port is forwarded directly.
 */
internal open class BackendPortForwardingManager : PortForwardingManagerImpl() {
  override suspend fun tryCreatePort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation
  ): PortForwardingResult =
    if (isPerClientReversedForwardedPort(configuration)) createReversePort(portNumber, configuration, presentation, labels)
    else createDirectPort(portNumber, configuration, presentation, labels)
}
