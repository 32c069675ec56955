/*
 * Checks ClientSessionStarter, which starts a client's project session and message delivery, then
 * the solution becomes loaded, the preloaded project services are created, and the client session
 * starts. Each stage appends to the shared steps list, through the listener callbacks, the
 * protocol listener manager, the solution's isLoaded advice or PreloadedService's constructor.
 * RecordingSpanExporter captures the single tracing span of each start. A last case checks that
 * ProjectOpenListener gives the default project a project session.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import example.FailingPreloadedService
import example.RecordingSpanExporter
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class ClientSessionStarterTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val spans = RecordingSpanExporter.install()

  init {
    // steps lives in the companion and outlives each test instance, so it is cleared for every new
    // instance.
    steps.clear()
  }

  /** Records its creation as a step. */
  class PreloadedService {
    init {
      steps += "preload"
    }
  }

  private companion object {
    /**
     * Entries are appended from the EDT as well as from the calling thread, so a thread-safe list
     * is used.
     */
    val steps = java.util.concurrent.CopyOnWriteArrayList<String>()
  }

  @AfterEach
  fun end() = lifetime.terminate()

  private fun start(vararg services: Class<*>) {
    // The classes passed in become the project services the starter creates.
    val appSession = RemoteAppSessionImpl(ClientId("client-1"), lifetime, projectServicesToPreload = services.toList())
    val projectSession = SessionInitializer.initialize(appSession, lifetime, Project("p"))
    val solution = Solution("p")
    solution.isLoaded.advise(lifetime) { if (it) steps += "loaded" }
    val listeners = PerClientProtocolExtListenerManager().apply { addListener { _, _ -> steps += "delivering" } }
    val listener = object : RemoteClientSessionListener {
      override fun projectSessionStarted(projectSession: RemoteProjectSessionImpl, lifetime: Lifetime) {
        steps += "project session" + if (EventQueue.isDispatchThread()) " on EDT" else ""
      }
      override fun clientSessionStarted(projectSession: RemoteProjectSessionImpl, solution: Solution, lifetime: Lifetime) {
        steps += "client session" + if (EventQueue.isDispatchThread()) " on EDT" else ""
      }
    }
    // Uses a fresh Job scope for every start. runBlocking makes the whole start finish, or throw,
    // before the steps are read.
    runBlocking { ClientSessionStarter(appSession, listeners, projectSession, solution, listener, lifetime).start(CoroutineScope(Job())) }
  }

  @Test
  fun `starts the project session, message delivery, preloaded services and the client session in order`() {
    start(PreloadedService::class.java)
    // Both listener callbacks run on the EDT, and the service is created only after the solution
    // reports loaded.
    assertEquals(listOf("project session on EDT", "delivering", "loaded", "preload", "client session on EDT"), steps)
    assertEquals(StatusCode.UNSET, spans.spans.single().status.statusCode)
    // A successful start leaves the span status unset and records two events on it.
    assertEquals(2, spans.spans.single().events.size)
  }

  @Test
  fun `a failing preload propagates and marks the span`() {
    val e = assertThrows(IllegalStateException::class.java) { start(FailingPreloadedService::class.java) }
    assertEquals("the service cannot start", e.message)
    // Once the preload throws, the client session never starts and the span is marked as an error.
    assertEquals(listOf("project session on EDT", "delivering", "loaded"), steps)
    assertEquals(StatusCode.ERROR, spans.spans.single().status.statusCode)
  }

  @Test
  fun `the default project gets the client's project session, which ends with its lifetime`() {
    val sessionLifetime = lifetime.createNested()
    val appSession = RemoteAppSessionImpl(ClientId("client-1"), lifetime)
    val defaultProject = Project("default")
    ProjectOpenListener(appSession, sessionLifetime).defaultProjectImplCreated(defaultProject)
    assertSame(defaultProject, appSession.getProjectSession(defaultProject)!!.project)
    sessionLifetime.terminate()
    // Ending the session lifetime removes the default project's session.
    assertNull(appSession.getProjectSession(defaultProject))
  }
}
