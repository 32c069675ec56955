/*
 * Checks that a traced connect job attaches a peer's connection to the backend host only when the
 * peer answers within the timeout set in a system property. It also checks that the address
 * resolver suspends until a host-name lookup finishes. Every test shares one nested lifetime and
 * one host that needs no password and allows a single client. After each test the lifetime is
 * terminated, which detaches whatever was attached, and the timeout property is cleared so it
 * cannot carry over into the next test.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.s.r.s.R
import com.intellij.platform.split.connection.s.s.r.n
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.net.InetSocketAddress
import java.net.UnknownHostException
import kotlin.time.Duration.Companion.milliseconds

class ConnectionJobsTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val host = BackendConnectionHost(passwordRequired = false, clientLimit = 1)

  @AfterEach
  fun end() {
    lifetime.terminate()
    System.clearProperty("split.connection.timeout.ms")
  }

  /**
   * The property is set before the job is built, so the job runs with this test's timeout. After
   * run returns, the empty invokeAndWait drains everything already queued on the AWT event thread,
   * so an attachment posted there is visible to the assertions that follow.
   */
  private fun connect(peerDelayMs: Long, timeoutMs: Long) {
    System.setProperty("split.connection.timeout.ms", "$timeoutMs")
    runBlocking { TracedConnectJob(lifetime, TransportType.TCP, "test", host, true, n(peerDelayMs.milliseconds, "hello")).run() }
    EventQueue.invokeAndWait { }
  }

  @Test
  fun `a connection made in time is attached, read, and detached with its lifetime`() {
    connect(peerDelayMs = 10, timeoutMs = 5000)
    // single() fails on zero or several connections; the second value of the pair is the dedicated
    // flag the job passed in as true.
    val (connection, dedicated) = host.connections.single()
    assertTrue(dedicated)
    assertEquals(R("hello"), runBlocking { ConnectionReadCoroutine(connection)() })
    // Ending the lifetime is the only step between these two checks, so it is what detaches the
    // connection.
    lifetime.terminate()
    assertTrue(host.connections.isEmpty())
  }

  @Test
  fun `a connection slower than the timeout is not attached`() {
    val started = System.nanoTime()
    // The peer needs 10 s but the timeout is 100 ms; the elapsed time must stay under 5 s, so the
    // job has to give up at its timeout rather than wait for the peer.
    connect(peerDelayMs = 10_000, timeoutMs = 100)
    assertTrue(host.connections.isEmpty())
    assertTrue(System.nanoTime() - started < 5_000_000_000L)
  }

  @Test
  fun `resolving an address resumes with the looked-up address, or the lookup's failure`() {
    // createUnresolved leaves the lookup to the resolver; the port passes through unchanged while
    // the name becomes a loopback address.
    val resolved = runBlocking { AddressResolver().resolve(InetSocketAddress.createUnresolved("localhost", 8080)) }
    assertEquals(8080, resolved.port)
    assertTrue(resolved.address.isLoopbackAddress)
    // Names under the reserved .invalid domain never resolve, so the lookup's UnknownHostException
    // must come out of resolve itself.
    assertThrows(UnknownHostException::class.java) {
      runBlocking { AddressResolver().resolve(InetSocketAddress.createUnresolved("no.such.host.invalid", 1)) }
    }
  }
}
