/*
 * Jobs that exercise the backend port-forwarding code, each taking the host and a list of string
 * arguments and printing what the validator, filters, manager, process utilities or suggestion
 * holder return. parsePort splits a spec into a kind, a numeric port and a suffix. It passes the
 * kind plus suffix to parseConfiguration, which picks the configuration type, and keeps the whole
 * spec as the presentation name that describe prints later. Several jobs wrap calls in runCatching
 * and print "failed: …", so one bad input does not end their output.
 */
package example

import com.intellij.openapi.application.EDT
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.utils.LsofInfoUtil
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil
import com.jetbrains.rdserver.portForwarding.utils.SuggestionHolder
import com.jetbrains.rdserver.portForwarding.utils.WindowsProcessInfoUtil
import com.jetbrains.rdserver.portProcess.PidsUsingPortLambda
import com.jetbrains.rdserver.portProcess.ProcessCommandLineLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A configuration the plug-in does not know. */
object UnknownPortConfiguration : PortConfiguration()

/** "global", "direct@PREFERRED", "reversed@PREFERRED", "exposed=URL" or "unknown" (the preferred port defaults to the port). */
fun parseConfiguration(spec: String, port: Int): PortConfiguration {
  /**
   * The preferred port is whatever follows the first '@', or the port itself when there is none.
   * With port 3000, "reversed@4000" gives 4000 and "global" gives 3000. It is parsed for every
   * kind, so a non-numeric part after '@' throws NumberFormatException even for kinds that ignore
   * it.
   */
  val preferred = PortConfiguration.PerClientAttributes(spec.substringAfter('@', "$port").toInt())
  return when (spec.substringBefore('@').substringBefore('=')) {
    "global" -> PortConfiguration.TcpForwarding()
    "direct" -> PerClientTcpForwardingConfigurationImpl(preferred)
    "reversed" -> PerClientTcpReversedForwardingConfigurationImpl(preferred)
    "exposed" -> PortConfiguration.UrlExposure(spec.substringAfter('=', "http://localhost:$port"))
    else -> UnknownPortConfiguration
  }
}

/** "KIND:PORT[@PREFERRED|=URL]", e.g. "global:8080", "reversed:3000@4000". */
internal fun parsePort(spec: String): ForwardedPortImpl {
  // With no ':' in the spec, both kind and rest are the whole spec, so the digit scan below finds
  // nothing and toInt throws.
  val kind = spec.substringBefore(':')
  val rest = spec.substringAfter(':')
  // The port is the leading digits of rest: "reversed:3000@4000" gives rest "3000@4000" and port
  // 3000.
  val port = rest.takeWhile { it.isDigit() }.toInt()
  // Dropping as many characters as the port has digits leaves the suffix, so the configuration
  // spec becomes "reversed@4000". The kind becomes the only label.
  return ForwardedPortImpl.create(port, setOf(kind), parseConfiguration(kind + rest.drop("$port".length), port), PortPresentation(spec))
}

/**
 * Each port is shown by its presentation name, or by toString when the name is null. An empty list
 * prints "none" rather than a blank.
 */
private fun List<ForwardedPort>.describe() = if (isEmpty()) "none" else joinToString { it.presentation.name ?: "$it" }

/** Input: the port to forward, then the ports forwarded already (each as parsePort reads it). */
fun portValidateJob(host: Host, args: List<String>) {
  // The remaining arguments are the already forwarded ports the candidate is checked against.
  val candidate = parsePort(args[0])
  // A null result is printed as "yes"; any other result is printed as it is.
  println("in range: ${ForwardedPortValidator.validatePortInRange(candidate.targetPortNumber) ?: "yes"}")
  // runCatching keeps an exception from validatePort, or from parsing the other specs, so it can
  // be printed instead of ending the job.
  val result = runCatching { ForwardedPortValidator.validatePort(args.drop(1).map(::parsePort), candidate) }
  // There are three outcomes: a thrown exception prints "failed: …", null prints "fine", and any
  // other value is printed.
  println("validation: ${result.getOrElse { "failed: $it" } ?: "fine"}")
}

/** Input: a port number, then forwarded ports (each as parsePort reads it). */
fun portFilterJob(host: Host, args: List<String>) {
  // A non-numeric first argument throws here, before anything is printed.
  val number = args[0].toInt()
  val ports: List<ForwardedPort> = args.drop(1).map(::parsePort)
  with(ForwardedPortsFilter) {
    // Every direction type is tried, so each directional filter is printed once per direction.
    for (direction in PortDirectionType.values()) {
      println("$direction: ${ports.filterPortsByDirection(direction).describe()}")
      println("$direction by target $number: ${filterForwardedPortsByTargetPortNumber(ports, direction, number).describe()}")
      println("$direction by counterpart $number: ${filterForwardedPortsByCounterpartPortNumber(ports, direction, number).describe()}")
    }
    // The backend-side and frontend-side filters take no direction, so they run once, after the
    // loop.
    println("backend side $number: ${filterBackendForwardedPorts(ports, number).describe()}")
    println("frontend side $number: ${filterFrontendForwardedPorts(ports, number).describe()}")
  }
}

/** A plug-in that still creates ports the deprecated way. */
internal class LegacyPortForwardingManager : BackendPortForwardingManager() {
  /**
   * createPortTheOldWay passes the parsed port's number, labels, configuration and presentation
   * unchanged to the deprecated createPort; the annotation only silences that warning. The
   * "deprecated" operation is its only caller here.
   */
  @Suppress("DEPRECATION")
  fun createPortTheOldWay(port: ForwardedPortImpl) = createPort(port.targetPortNumber, port.labels, port.configuration, port.presentation)
}

/**
 * Input: "off" to keep forwarding off, then operations in order: a port to create (as parsePort reads it, a reversed one
 * with "=yes" or "=no" for the controlling client's answer), "deprecated:PORT", "remove:PORT", "list", "label:LABEL", "host:PORT".
 */
fun portManagerJob(host: Host, args: List<String>) {
  val manager = LegacyPortForwardingManager()
  // Forwarding is on unless the first argument is exactly "off", and the flag is set before any
  // operation runs.
  manager.portForwardingEnabled.set(args.firstOrNull() != "off")
  // Removed ports are kept, so a second "remove" of the same number finds the same object again,
  // calls removePort on it again and reports its isValid.
  val removed = ArrayList<ForwardedPort>()
  // The confirmation callback is replaced for each create operation, so each reversed port
  // receives the answer given in its own op.
  val confirmation = host.session.getProtocol().portForwardingModel.askReverseForwardingConfirmation
  // Operations run one after another on the EDT dispatcher, and runBlocking returns only when all
  // have run.
  runBlocking(Dispatchers.EDT) {
    // Every "off" argument is skipped, not only the first one.
    for (op in args.filter { it != "off" }) {
      val argument = op.substringAfter(':')
      // A failure in one operation, such as a "remove" with no matching port (first throws
      // NoSuchElementException) or a bad number, becomes a "failed" line, and the loop continues.
      val outcome = runCatching {
        when (op.substringBefore(':')) {
          "list" -> manager.getPorts().describe()
          "label" -> manager.getPorts(argument).describe()
          "host" -> @Suppress("DEPRECATION") manager.getPorts(argument.toInt()).describe()
          "remove" -> (manager.getPorts() + removed).first { it.targetPortNumber == argument.toInt() }.let { port ->
            removed += port
            "removed: ${manager.removePort(port)}, still valid: ${port.isValid}"
          }
          "deprecated" -> try {
            // The number is wrapped as a global spec, so "deprecated:8080" creates port 8080 with
            // label "global" and a TcpForwarding configuration.
            manager.createPortTheOldWay(parsePort("global:$argument"))
          }
          catch (e: PortAlreadyForwardedException) {
            "PortAlreadyForwardedException: ${e.message} (${e.forwardedPort})"
          }
          else -> {
            // Only the suffix "=yes" counts as consent; "=no", any other suffix or no suffix gives
            // false.
            val answer = op.substringAfter('=', "") == "yes"
            // The callback prints when it is called, so a printed line shows that creation asked
            // the client about this port.
            confirmation.set { port -> answer.also { println("  the controlling client is asked about port $port and answers $answer") } }
            // The answer suffix is stripped before parsing, so "reversed:3000@4000=yes" is read as
            // "reversed:3000@4000".
            val port = parsePort(op.substringBefore("=yes").substringBefore("=no"))
            manager.tryCreatePort(port.targetPortNumber, port.labels, port.configuration, port.presentation)
          }
        }
      }
      // This prints the operation's result, or "failed: " followed by the exception.
      println("$op -> ${outcome.getOrElse { "failed: $it" }}")
    }
  }
}

/** Input: a port; lists the pids using it. */
fun pidsUsingPortJob(host: Host, args: List<String>) = runBlocking {
  // Both lookups read the port from args[0], and each catches its own failure, so the second runs
  // even when the first fails.
  println("pids using port ${args[0]}: ${runCatching { LsofInfoUtil.getPidsUsingPort(args[0].toInt()) }.getOrElse { "failed: $it" }}")
  println("through its lambda: ${runCatching { PidsUsingPortLambda(args[0].toInt())() }.getOrElse { "failed: $it" }}")
}

/** Input: a pid (default: this process). */
fun processInfoJob(host: Host, args: List<String>) {
  // Without an argument, the pid is this JVM's own pid from ProcessHandle.
  val pid = args.firstOrNull()?.toLong() ?: ProcessHandle.current().pid()
  // The Windows utility is queried on every OS alongside the current OS's utility, so two results
  // are printed for the same pid.
  for ((name, util) in listOf("this OS" to ProcessInfoUtil.getForCurrentOs(), "Windows" to WindowsProcessInfoUtil)) {
    val info = util.get(pid)
    println("$name: pid ${info.pid}, parent ${info.parentPid}, executable ${info.executable}, command line ${info.commandLine}")
  }
  // The lambda takes an Int, so the Long pid is narrowed with toInt.
  println("command line through its lambda: ${runBlocking { ProcessCommandLineLambda(pid.toInt())() }}")
}

/** Input: the host port a client suggests. */
fun suggestionJob(host: Host, args: List<String>) {
  println("suggested host port: ${SuggestionHolder(PortForwardingSuggestion(args[0].toInt())).suggestedHostPort}")
}
