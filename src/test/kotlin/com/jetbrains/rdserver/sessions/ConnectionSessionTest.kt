/*
 * Tests how BackendConnectionHost answers the wires a client opens over a transport, and how it
 * keeps client sessions keyed by the transport's client id. Each connect returns a future whose
 * value is the answer, taken from g. A session is freed either when its wire's status moves out of
 * the connected state or when close is called with its id, and the same client must then negotiate
 * afresh. exampleWire builds the wires, and its access flag decides whether a wire passes the
 * host's access check.
 */
package com.jetbrains.rdserver.sessions

import com.intellij.platform.split.connection.s.b
import com.intellij.platform.split.connection.s.g
import com.intellij.platform.split.connection.s.v
import com.jetbrains.rdserver.portProcess.BackendConnectionHost
import com.jetbrains.rdserver.portProcess.Transport
import example.exampleWire
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConnectionSessionTest {
  /**
   * Every wire comes from client-1 unless a test builds a Transport for client-2.
   */
  private val transport = Transport("client-1", "host")

  @Test
  fun `the host's access decides the answer to a client's wire`() {
    // Each case uses a fresh host that differs in one setting: a password is required, the client
    // is in the denied set, the limit is zero, or nothing stands in the way.
    val answers = mapOf(
      BackendConnectionHost(passwordRequired = true, clientLimit = 1) to g.PASSWORD_REQUIRED,
      BackendConnectionHost(passwordRequired = false, clientLimit = 1, deniedClients = setOf("client-1")) to g.USER_DECLINED,
      BackendConnectionHost(passwordRequired = false, clientLimit = 0) to g.GUEST_LIMIT_REACHED,
      BackendConnectionHost(passwordRequired = false, clientLimit = 1) to g.ACCEPTED,
    )
    for ((host, answer) in answers) {
      assertEquals(answer, host.connect(exampleWire("wire", access = true), transport).get())
      // a refused client's session ends at once
      assertEquals(answer == g.ACCEPTED || answer == g.PASSWORD_REQUIRED, "client-1" in host.sessionIds, "$answer")
    }
  }

  @Test
  fun `a second wire is declined, and the session ends when its wire leaves the connected state`() {
    val host = BackendConnectionHost(passwordRequired = false, clientLimit = 1)
    val wire = exampleWire("first", access = true)
    assertEquals(g.ACCEPTED, host.connect(wire, transport).get())
    // A second wire from the accepted client is declined. Another client is refused because the
    // limit of 1 is already taken.
    assertEquals(g.DECLINED, host.connect(exampleWire("second", access = false), transport).get())
    assertEquals(g.GUEST_LIMIT_REACHED, host.connect(exampleWire("other", access = true), Transport("client-2", "host")).get())

    // An accepted wire has a non-null n(). The first status change keeps the session; only the
    // second removes it.
    wire.n()!!.status.set(v.D)
    assertEquals(setOf("client-1"), host.sessionIds)
    wire.n()!!.status.set(b.E)
    assertEquals(emptySet<String>(), host.sessionIds)
    // the client's place is free again
    assertEquals(g.ACCEPTED, host.connect(exampleWire("other", access = true), Transport("client-2", "host")).get())
  }

  @Test
  fun `the host closes a client's session, and the client's next wire is negotiated afresh`() {
    val host = BackendConnectionHost(passwordRequired = false, clientLimit = 1)
    assertEquals(g.ACCEPTED, host.connect(exampleWire("first", access = true), transport).get())
    // Closing an id that has no session changes nothing.
    host.close("nobody")
    assertEquals(setOf("client-1"), host.sessionIds)
    host.close("client-1")
    assertEquals(emptySet<String>(), host.sessionIds)
    // the client's place is free again
    assertEquals(g.ACCEPTED, host.connect(exampleWire("again", access = true), transport).get())
  }

  @Test
  fun `without a wire that passes the access check the first wire is taken after a wait`() {
    val host = BackendConnectionHost(passwordRequired = false, clientLimit = 1)
    val started = System.nanoTime()
    // Although the only wire fails the access check, it is still accepted, but only after at least
    // 2 s have passed.
    assertEquals(g.ACCEPTED, host.connect(exampleWire("first", access = false), transport).get())
    assert(System.nanoTime() - started >= 2_000_000_000L)
  }
}
