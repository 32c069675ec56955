/*
 * Checks port creation, listing and removal through LegacyPortForwardingManager with forwarding
 * switched on, using ports built from parsePort specs. tryCreatePort returns a
 * PortForwardingResult and must run on the EDT, which onEdt provides. Reversed ports also need a
 * controller ClientAppSession whose protocol answers askReverseForwardingConfirmation. The session
 * lifetime ends after each test, which also closes the controller session if one was created.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.getProtocol
import example.LegacyPortForwardingManager
import example.parsePort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingManagerImplTest {
  private val sessionLifetime = Lifetime.Eternal.createNested()
  private val manager = LegacyPortForwardingManager().apply { portForwardingEnabled.set(true) }
  /**
   * Port numbers the controller was asked about, in order.
   */
  private val asked = ArrayList<Int>()

  @AfterEach
  fun endSession() = sessionLifetime.terminate()

  /**
   * Lazy, so tests that never touch it run with no controlling client at all.
   */
  private val controller by lazy { ClientAppSession(sessionLifetime) }

  private fun controllerAnswers(answer: Boolean) =
    controller.getProtocol().portForwardingModel.askReverseForwardingConfirmation.set { asked += it; answer }

  /**
   * Passes the parsed port's target, labels, configuration and presentation to tryCreatePort.
   */
  private suspend fun create(spec: String) = parsePort(spec).let { manager.tryCreatePort(it.targetPortNumber, it.labels, it.configuration, it.presentation) }

  private fun onEdt(block: suspend () -> Unit) = runBlocking(Dispatchers.EDT) { block() }

  private fun names(ports: List<com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort>) = ports.map { it.presentation.name }

  @Test
  fun `creates, lists and removes ports`() = onEdt {
    val global = (create("global:8080") as PortForwardingResult.Success).port
    assertInstanceOf(PortForwardingResult.Success::class.java, create("exposed:9000=http://app"))
    assertInstanceOf(PortForwardingResult.Success::class.java, create("direct:5000@6000"))
    // A second global 8080 is refused while the first one exists, and 70000 lies outside 1..65535.
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, create("global:8080"))
    assertInstanceOf(PortForwardingResult.PortOutOfValidRange::class.java, create("global:70000"))

    assertEquals(listOf("global:8080", "exposed:9000=http://app", "direct:5000@6000"), names(manager.getPorts()))
    assertEquals(listOf("direct:5000@6000"), names(manager.getPorts("direct")))
    @Suppress("DEPRECATION")
    assertEquals(listOf("global:8080"), names(manager.getPorts(8080)))

    assertTrue(manager.removePort(global))
    assertFalse(global.isValid)
    // A removed port is invalid, a second removal reports false, and its number can then be
    // forwarded again.
    assertFalse(manager.removePort(global))
    assertEquals(listOf("exposed:9000=http://app", "direct:5000@6000"), names(manager.getPorts()))
    assertInstanceOf(PortForwardingResult.Success::class.java, create("global:8080"))
  }

  @Test
  fun `a reversed port needs the controlling client's confirmation`() {
    controllerAnswers(answer = true)
    onEdt { assertInstanceOf(PortForwardingResult.Success::class.java, create("reversed:3000@4000")) }
    controllerAnswers(answer = false)
    onEdt {
      // 3001 has no counterpart and the controller refuses, so the result names the declined
      // number.
      assertEquals(3001, (create("reversed:3001") as PortForwardingResult.DeclinedByUsers).portNumber)
      // refused before the client is asked
      assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, create("reversed:3000@5000"))
    }
    // 3000@5000 never reached the controller, so only two questions were asked, and only the
    // confirmed port exists.
    assertEquals(listOf(3000, 3001), asked)
    assertEquals(listOf("reversed:3000@4000"), names(manager.getPorts()))
  }

  @Test
  fun `a reversed port without a controlling client fails`() = onEdt {
    // controller is never touched here, so no session can confirm the reversed port; creation
    // throws and leaves no port behind.
    assertThrows(IllegalStateException::class.java) { runBlocking { create("reversed:3000") } }
    assertTrue(manager.getPorts().isEmpty())
  }

  @Test
  fun `the deprecated call returns the port or throws with the one forwarded already`() = onEdt {
    val port = manager.createPortTheOldWay(parsePort("global:8080"))
    // The exception carries the port forwarded first, the same instance the first call returned.
    val e = assertThrows(PortAlreadyForwardedException::class.java) { manager.createPortTheOldWay(parsePort("global:8080")) }
    assertSame(port, e.forwardedPort)
    // In this call an out-of-range port throws IllegalStateException instead of returning a
    // result.
    assertThrows(IllegalStateException::class.java) { manager.createPortTheOldWay(parsePort("global:0")) }
  }

  @Test
  fun `creating is refused while forwarding is off, and off the event thread`() {
    manager.portForwardingEnabled.set(false)
    // With forwarding off, creation fails with IllegalArgumentException even on the EDT.
    onEdt { assertThrows(IllegalArgumentException::class.java) { runBlocking { create("global:8080") } } }
    manager.portForwardingEnabled.set(true)
    // Forwarding is on again, but this call runs off the EDT and fails with IllegalStateException.
    assertThrows(IllegalStateException::class.java) { runBlocking { create("global:8080") } }
    assertTrue(manager.getPorts().isEmpty())
  }
}
