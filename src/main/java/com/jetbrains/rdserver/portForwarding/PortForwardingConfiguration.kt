package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  /** The TCP ports that may be forwarded. */
  val validPortsRange: IntRange = 1..65535
}
