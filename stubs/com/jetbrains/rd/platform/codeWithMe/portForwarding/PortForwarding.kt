// Stand-in for the protocol library's port-forwarding API: ports, their configurations, results and predicates.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType { DIRECT, REVERSED }

class PortPresentation(val name: String? = null)

abstract class PortConfiguration {
  /** A port exposed to clients under a URL. */
  class UrlExposure(val exposedUrl: String) : PortConfiguration()

  /** A TCP port forwarded in [type]'s direction; global unless it is [PerClient]. */
  open class TcpForwarding(val type: PortDirectionType = PortDirectionType.DIRECT) : PortConfiguration()

  /** The configuration of a port that one client forwards, on the client's side to [PerClientAttributes.preferredPortNumber]. */
  interface PerClient {
    val attributes: PerClientAttributes
  }

  class PerClientAttributes(val preferredPortNumber: Int)
}

interface ForwardedPort {
  /** The port forwarded: on the host for direct forwarding, on the client for reversed. */
  val targetPortNumber: Int
  /** The port at the other end, where it is known. */
  val counterpartPortNumber: Int?
  val labels: Set<String>
  val configuration: PortConfiguration
  val presentation: PortPresentation
  val isValid: Boolean
}

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult() {
    override fun toString() = "Success: $port"
  }

  sealed class Error(val message: String) : PortForwardingResult() {
    override fun toString() = "${javaClass.simpleName}: $message"
  }

  class PortAlreadyForwarded(val targetPort: Int) : Error("port $targetPort is already forwarded")
  class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) : Error("port $portNumber is out of $validRange")
  class CyclicForwardingError(val targetPort: Int) : Error("forwarding port $targetPort would close a cycle")
  class DeclinedByUsers(val portNumber: Int) : Error("forwarding port $portNumber was declined")
}

class PortAlreadyForwardedException(message: String, val forwardedPort: ForwardedPort) : Exception(message)

interface PortForwardingManager {
  fun isPortForwardingEnabled(): Boolean
  suspend fun tryCreatePort(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): PortForwardingResult
  fun removePort(port: ForwardedPort): Boolean
  fun getPorts(label: String): List<ForwardedPort>
  fun getPorts(): List<ForwardedPort>
  fun getPorts(hostPortNumber: Int): List<ForwardedPort>
}

/** A port the client suggests to forward. */
interface Suggestion {
  val suggestedHostPort: Int
}

private fun PortConfiguration.perClientTcp(type: PortDirectionType) = this is PortConfiguration.TcpForwarding && this is PortConfiguration.PerClient && this.type == type

fun isGlobalForwardedPort(configuration: PortConfiguration) = configuration is PortConfiguration.TcpForwarding && configuration !is PortConfiguration.PerClient
fun isPerClientDirectForwardedPort(configuration: PortConfiguration) = configuration.perClientTcp(PortDirectionType.DIRECT)
fun isPerClientReversedForwardedPort(configuration: PortConfiguration) = configuration.perClientTcp(PortDirectionType.REVERSED)
fun isExposedPort(configuration: PortConfiguration) = configuration is PortConfiguration.UrlExposure

@JvmName("isGlobal")
fun PortConfiguration.isGlobalForwardedPort() = isGlobalForwardedPort(this)
@JvmName("isExposed")
fun PortConfiguration.isExposedPort() = isExposedPort(this)

object PortForwardingDataKeys {
  val SUGGESTION = com.intellij.openapi.actionSystem.DataKey.create<Suggestion>("PortForwardingSuggestion")
}
