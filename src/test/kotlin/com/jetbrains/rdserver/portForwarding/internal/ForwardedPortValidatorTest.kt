/*
 * Checks ForwardedPortValidator against ports written as kind:target or kind:target@counterpart
 * and parsed by parsePort. validate checks one candidate against a list of existing ports. It
 * returns null when the candidate is acceptable, or a PortForwardingResult naming the refusal. The
 * cases cover the valid range, clashes on the backend and frontend sides, and a configuration the
 * validator does not know.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import example.UnknownPortConfiguration
import example.parsePort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ForwardedPortValidatorTest {
  private fun validate(candidate: String, vararg existing: String) = ForwardedPortValidator.validatePort(existing.map(::parsePort), parsePort(candidate))

  @Test
  fun `a free port in range is fine`() {
    assertNull(validate("global:8080", "global:8081", "reversed:3000@8081"))
    // 65535 is the top of the valid range 1..65535 and passes.
    assertNull(ForwardedPortValidator.validatePortInRange(65535))
  }

  @Test
  fun `ports out of range are refused for every kind`() {
    // 0 and numbers above 65535 fail for global, direct, reversed and exposed ports alike, and
    // every refusal reports the range 1..65535.
    for (candidate in listOf("global:0", "direct:65536", "reversed:70000", "exposed:0")) {
      val result = assertInstanceOf(PortForwardingResult.PortOutOfValidRange::class.java, validate(candidate), candidate)
      assertEquals(1..65535, result.validRange)
    }
    assertInstanceOf(PortForwardingResult.PortOutOfValidRange::class.java, ForwardedPortValidator.validatePortInRange(0))
  }

  @Test
  fun `a port already taken on its side is refused`() {
    // backend side: a direct port's target, a reversed port's counterpart
    assertEquals(8080, (validate("global:8080", "direct:8080@9000") as PortForwardingResult.PortAlreadyForwarded).targetPort)
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, validate("direct:8080", "reversed:3000@8080"))
    // frontend side: a direct port's counterpart, a reversed port's target
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, validate("reversed:9000", "direct:8080@9000"))
    // Two reversed ports with the same target clash even though their counterparts differ.
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, validate("reversed:3000@1", "reversed:3000@2"))
    // the other side is free
    assertNull(validate("reversed:8080", "global:8080"))
    // an exposed port is only checked for its range
    assertNull(validate("exposed:8080", "global:8080"))
  }

  @Test
  fun `an unknown configuration fails`() {
    // A port with an unknown configuration makes validatePort throw rather than return a result.
    val port = ForwardedPortImpl.create(80, emptySet(), UnknownPortConfiguration, parsePort("global:80").presentation)
    assertThrows(IllegalStateException::class.java) { ForwardedPortValidator.validatePort(emptyList(), port) }
  }
}
