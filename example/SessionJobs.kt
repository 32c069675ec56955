/*
 * Jobs that drive the split-mode connection and session code and print what happens at each step.
 * connectJob walks one client through connecting several wires, dropping one and being closed by a
 * BackendConnectionHost. connectTransportJob runs a traced connect and reads once from each
 * attached connection. startSessionJob starts a client session with preloaded services, and the
 * two smallest jobs exercise address resolution and default-project handling.
 * RecordingSpanExporter replaces the telemetry tracer provider, so spans from the traced jobs are
 * kept in memory and printed at the end.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.s.a
import com.intellij.platform.split.connection.s.b
import com.intellij.platform.split.connection.s.x
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.portProcess.AddressResolver
import com.jetbrains.rdserver.portProcess.BackendConnectionHost
import com.jetbrains.rdserver.portProcess.ClientSessionStarter
import com.jetbrains.rdserver.portProcess.ConnectionReadCoroutine
import com.jetbrains.rdserver.portProcess.ProjectOpenListener
import com.jetbrains.rdserver.portProcess.SessionInitializer
import com.jetbrains.rdserver.portProcess.TracedConnectJob
import com.jetbrains.rdserver.portProcess.Transport
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds
import com.intellij.platform.split.connection.s.s.r.n as ConnectSettings

/** The host's tracing: keeps the spans that end. */
class RecordingSpanExporter : SpanExporter {
  /**
   * A copy-on-write list lets spans exported from another thread be added while describe iterates.
   */
  val spans = CopyOnWriteArrayList<SpanData>()
  /**
   * Every batch is appended and reported as successful at once; flush and shutdown have nothing
   * pending to handle.
   */
  override fun export(spans: Collection<SpanData>): CompletableResultCode = CompletableResultCode.ofSuccess().also { this.spans.addAll(spans) }
  override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()
  override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()

  /**
   * Prints one line per span with its name, status code and event names in order.
   */
  fun describe() = spans.joinToString("\n") { "span '${it.name}': ${it.status.statusCode}, events ${it.events.map { e -> "'${e.name}'" }}" }

  companion object {
    /**
     * install swaps in a new tracer provider whose simple processor hands each ended span to this
     * exporter. It has to run before the traced code, and each call replaces the previous
     * provider.
     */
    fun install() = RecordingSpanExporter().also {
      TelemetryManager.tracerProvider = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(it)).build()
    }
  }
}

/** A client's wire: "ok" passes the access check, "noaccess" does not; it starts connected. */
fun exampleWire(name: String, access: Boolean): x = x(x.Info(name, x.Access(access), Property<a>(b.D)))

/**
 * Input: the host's access ("password", "limit", "denied" or "allowed"), then the wires client-1 connects ("ok" or
 * "noaccess", default "ok noaccess"); then the first wire's status leaves the connected state; then a new wire, which the
 * host closes, and another after it; closing an unknown client does nothing.
 */
fun connectJob(host: Host, args: List<String>) {
  // The default mode, "allowed", sets none of the restrictions below.
  val mode = args.getOrElse(0) { "allowed" }
  // Exactly one restriction follows from the mode: "password" requires a password, "limit" sets
  // the client limit to 0, and "denied" denies client-1. Otherwise one client is allowed and
  // nobody is denied.
  val connectionHost = BackendConnectionHost(
    passwordRequired = mode == "password",
    clientLimit = if (mode == "limit") 0 else 1,
    deniedClients = if (mode == "denied") setOf("client-1") else emptySet())
  // All wires share one transport, so every connect comes from client-1.
  val transport = Transport("client-1", "host")
  // Access is true only for the exact word "ok", and names carry the index: the default gives
  // wire1-ok and wire2-noaccess.
  val wires = args.drop(1).ifEmpty { listOf("ok", "noaccess") }.mapIndexed { i, access -> exampleWire("wire${i + 1}-$access", access == "ok") }
  // get() waits for each connect result before the next wire connects, so the printed results
  // follow the wire order.
  for (wire in wires) println("${wire.n()}: ${connectionHost.connect(wire, transport).get()}")
  println("sessions: ${connectionHost.sessionIds}")
  // The status is set directly on the first wire's property, with no call to the host. n() is
  // asserted non-null here.
  wires.first().n()!!.status.set(b.E)
  println("after ${wires.first().n()} closed, sessions: ${connectionHost.sessionIds}")
  println("wire-again: ${connectionHost.connect(exampleWire("wire-again", true), transport).get()}, sessions: ${connectionHost.sessionIds}")
  // The host closes by client id, not by wire.
  connectionHost.close("client-1")
  println("the host closed client-1, sessions: ${connectionHost.sessionIds}")
  println("wire-afresh: ${connectionHost.connect(exampleWire("wire-afresh", true), transport).get()}, sessions: ${connectionHost.sessionIds}")
  connectionHost.close("nobody")
  println("the host closed nobody, sessions: ${connectionHost.sessionIds}")
}

/** Input: how long the peer takes to connect (ms), the connect timeout (ms), and what the peer sends. */
fun connectTransportJob(host: Host, args: List<String>) {
  // The recorder is installed first, so spans from the connect job reach it.
  val spans = RecordingSpanExporter.install()
  // The timeout reaches the connect code only as a system property, taken as a string from args[1]
  // and set before the job is built.
  System.setProperty("split.connection.timeout.ms", args[1])
  val connectionHost = BackendConnectionHost(passwordRequired = false, clientLimit = 1)
  // args[0] is the peer's delay in milliseconds; what the peer sends defaults to "hello".
  val settings = ConnectSettings(args[0].toLong().milliseconds, args.getOrElse(2) { "hello" })
  // runBlocking waits for the whole connect job before any connection is inspected.
  runBlocking { TracedConnectJob(host.session.lifetime, TransportType.TCP, "example", connectionHost, true, settings).run() }
  // An empty invokeAndWait returns only after the event queue has run everything queued before it,
  // so work the connect posted to the EDT has finished.
  EventQueue.invokeAndWait { }
  println("attached: ${connectionHost.connections.map { (connection, dedicated) -> "dedicated=$dedicated" }}")
  // Each connection is read once, blocking until its read coroutine returns.
  for ((connection, _) in connectionHost.connections) println("read: ${runBlocking { ConnectionReadCoroutine(connection)() }}")
  println(spans.describe())
}

/** A service every project session preloads. */
class ExamplePreloadedService(session: RemoteProjectSessionImpl) {
  /**
   * It prints at construction, so the output shows when preloading created it.
   */
  init {
    println("  service preloaded for ${session.project.name}")
  }
}

/** A service whose creation fails. */
class FailingPreloadedService {
  /**
   * Construction always throws IllegalStateException.
   */
  init {
    throw IllegalStateException("the service cannot start")
  }
}

/** Input: "fail" to make a preloaded service fail. */
fun startSessionJob(host: Host, args: List<String>) {
  val spans = RecordingSpanExporter.install()
  val lifetime = host.session.lifetime.createNested()
  // ExamplePreloadedService is always listed; "fail" adds FailingPreloadedService after it.
  val services = listOf(ExamplePreloadedService::class.java) + if (args.firstOrNull() == "fail") listOf(FailingPreloadedService::class.java) else emptyList()
  val appSession = RemoteAppSessionImpl(ClientId("client-1"), lifetime, projectServicesToPreload = services)
  // The project session is built first and handed to the starter together with the app session.
  val projectSession = SessionInitializer.initialize(appSession, lifetime, host.project)
  val solution = Solution(host.project.name)
  // Each isLoaded value is printed while the lifetime lasts.
  solution.isLoaded.advise(lifetime) { println("  solution loaded: $it") }
  val listenerManager = PerClientProtocolExtListenerManager().apply { addListener { _, s -> println("  protocol listeners hear of solution ${s.name}") } }
  // Both callbacks print, so the output shows the order of the two notifications and the thread
  // the project one runs on.
  val listener = object : RemoteClientSessionListener {
    override fun projectSessionStarted(projectSession: RemoteProjectSessionImpl, lifetime: Lifetime) =
      println("  project session started on ${Thread.currentThread().name}")
    override fun clientSessionStarted(projectSession: RemoteProjectSessionImpl, solution: Solution, lifetime: Lifetime) =
      println("  client session started on ${solution.name}")
  }
  // start receives its own job-backed scope.
  val serviceScope = CoroutineScope(Job())
  // A failure anywhere in start is caught and printed instead of ending the job.
  val result = runCatching { runBlocking { ClientSessionStarter(appSession, listenerManager, projectSession, solution, listener, lifetime).start(serviceScope) } }
  println("start: ${result.exceptionOrNull()?.let { "failed: $it" } ?: "done"}")
  println(spans.describe())
}

/** Input: a host name and a port. */
fun resolveJob(host: Host, args: List<String>) {
  // createUnresolved does no lookup, so resolution is left to AddressResolver; the port defaults
  // to 0.
  val address = InetSocketAddress.createUnresolved(args[0], args.getOrElse(1) { "0" }.toInt())
  println("resolved: ${runCatching { runBlocking { AddressResolver().resolve(address) } }.getOrElse { "failed: $it" }}")
}

/** The host creates its default project; the listener opens the client's session for it. */
fun defaultProjectJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  // No project services are passed for preloading here.
  val appSession = RemoteAppSessionImpl(ClientId("client-1"), lifetime)
  val defaultProject = Project("default")
  // The listener is called directly, as if the platform had just created the default project.
  ProjectOpenListener(appSession, lifetime).defaultProjectImplCreated(defaultProject)
  // A missing project session prints "null".
  println("project session for the default project: ${appSession.getProjectSession(defaultProject)?.project?.name}")
}
