/*
 * Picks forwarded ports out of a list by direction and by port number, using the shared
 * configuration predicates to sort each port into global, per-client direct or per-client
 * reversed. Direct selection keeps global and per-client direct ports, while reversed selection
 * keeps only per-client reversed ports. The number-based queries choose the direct or reversed
 * filter from a PortDirectionType. The backend and frontend queries join one direct match and one
 * reversed match into a single list. Every function returns a new filtered list in input order and
 * leaves the input untouched.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

object ForwardedPortsFilter {
  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

  /**
   * The result is empty when no port in the receiver fits the chosen direction.
   */
  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    return when (direction) {
      PortDirectionType.DIRECT -> {
        filterDirectForwardedPorts()
      }
      PortDirectionType.REVERSED -> {
        filterReverseForwardedPorts()
      }
    }
  }

  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    // Direct PF returns global forwardings and its own per-backend forwardings
    return this.filter {
      isGlobalForwardedPort(it.configuration)
      ||
      isPerClientDirectForwardedPort(it.configuration)
    }
  }

  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    // Reverse PF returns its own per-backend forwardings (there's no global forwardings)
    return this.filter {
      isPerClientReversedForwardedPort(it.configuration)
    }
  }

  /**
   * Matches on the port's target number under the given direction's rules, so global ports can
   * match only when the direction is DIRECT.
   */
  fun filterForwardedPortsByTargetPortNumber(
    forwardedPorts: List<ForwardedPort>, portDirection: PortDirectionType, portNumber: Int
  ): List<ForwardedPort> {
    return when (portDirection) {
      PortDirectionType.DIRECT -> {
        forwardedPorts.filterDirectPortsByTargetPortNumber(portNumber)
      }
      PortDirectionType.REVERSED -> {
        forwardedPorts.filterReversePortsByTargetPortNumber(portNumber)
      }
    }
  }

  /**
   * Same dispatch as the target query, but compares counterpartPortNumber instead.
   */
  fun filterForwardedPortsByCounterpartPortNumber(
    forwardedPorts: List<ForwardedPort>, portDirection: PortDirectionType, portNumber: Int
  ): List<ForwardedPort> {
    return when (portDirection) {
      PortDirectionType.DIRECT -> {
        forwardedPorts.filterDirectPortsByCounterpartPortNumber(portNumber)
      }
      PortDirectionType.REVERSED -> {
        forwardedPorts.filterReversePortsByCounterpartPortNumber(portNumber)
      }
    }
  }

  /**
   * Joins direct ports that target portNumber with reversed ports whose counterpart is portNumber,
   * direct ones first. For example, with portNumber 8080, a direct port targeting 8080 comes
   * before a reversed port whose counterpart is 8080.
   */
  fun filterBackendForwardedPorts(forwardedPorts: List<ForwardedPort>, portNumber: Int): List<ForwardedPort> {
    return forwardedPorts.filterDirectPortsByTargetPortNumber(portNumber) +
           forwardedPorts.filterReversePortsByCounterpartPortNumber(portNumber)
  }

  /**
   * Mirror of the backend query: direct ports are matched on their counterpart and reversed ports
   * on their target, with direct ones listed first.
   */
  fun filterFrontendForwardedPorts(forwardedPorts: List<ForwardedPort>, portNumber: Int): List<ForwardedPort> {
    return forwardedPorts.filterDirectPortsByCounterpartPortNumber(portNumber) +
           forwardedPorts.filterReversePortsByTargetPortNumber(portNumber)
  }

  /**
   * Global ports count as direct here, the same as in filterDirectForwardedPorts.
   */
  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    return this.filter { forwardedPort ->
      val isGlobal = isGlobalForwardedPort(forwardedPort.configuration)

      val targetNumberMatch = forwardedPort.targetPortNumber == targetPortNumber

      (isGlobal || isPerClientDirectForwardedPort(forwardedPort.configuration)) && targetNumberMatch
    }
  }

  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {

    return this.filter {
      val isGlobal = isGlobalForwardedPort(it.configuration)

      val counterpartNumberMatch = it.counterpartPortNumber == counterpartPortNumber

      (isGlobal || isPerClientDirectForwardedPort(it.configuration)) && counterpartNumberMatch
    }
  }

  /**
   * Reversed ports have no global form, so only per-client reversed ports can pass.
   */
  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    return this.filter {
      val isPerClient = isPerClientReversedForwardedPort(it.configuration)

      isPerClient && it.targetPortNumber == targetPortNumber
    }
  }

  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    return this.filter {
      val isPerClient = isPerClientReversedForwardedPort(it.configuration)

      isPerClient && it.counterpartPortNumber == counterpartPortNumber
    }
  }
}
