package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** A host port that one client forwards to its own [attributes]' preferred port. */
class PerClientTcpForwardingConfigurationImpl(override val attributes: PortConfiguration.PerClientAttributes) :
  PortConfiguration.TcpForwarding(PortDirectionType.DIRECT), PortConfiguration.PerClient

/** A client's port forwarded back to the host's [attributes]' preferred port. */
class PerClientTcpReversedForwardingConfigurationImpl(override val attributes: PortConfiguration.PerClientAttributes) :
  PortConfiguration.TcpForwarding(PortDirectionType.REVERSED), PortConfiguration.PerClient
