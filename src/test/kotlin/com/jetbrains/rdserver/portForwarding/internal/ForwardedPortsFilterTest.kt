/*
 * Checks the ForwardedPortsFilter helpers over five parsed ports that all use 8080 somewhere,
 * naming each result by its presentation name. Global ports count as DIRECT. The target filters
 * match the first number and the counterpart filters match the number after the @. The backend and
 * frontend filters combine the two per direction.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.DIRECT
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.REVERSED
import example.parsePort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ForwardedPortsFilterTest {
  private val ports: List<ForwardedPort> =
    listOf("global:8080", "direct:9000@8080", "reversed:8080@7000", "reversed:6000@8080", "exposed:8080").map(::parsePort)

  private fun List<ForwardedPort>.names() = map { it.presentation.name }

  @Test
  fun `filters by direction, target, counterpart and side`() = with(ForwardedPortsFilter) {
    assertEquals(listOf("global:8080", "direct:9000@8080"), ports.filterPortsByDirection(DIRECT).names())
    assertEquals(listOf("reversed:8080@7000", "reversed:6000@8080"), ports.filterPortsByDirection(REVERSED).names())
    assertEquals(listOf("global:8080"), filterForwardedPortsByTargetPortNumber(ports, DIRECT, 8080).names())
    assertEquals(listOf("reversed:8080@7000"), filterForwardedPortsByTargetPortNumber(ports, REVERSED, 8080).names())
    assertEquals(listOf("direct:9000@8080"), filterForwardedPortsByCounterpartPortNumber(ports, DIRECT, 8080).names())
    assertEquals(listOf("reversed:6000@8080"), filterForwardedPortsByCounterpartPortNumber(ports, REVERSED, 8080).names())
    // The backend side of 8080 is a direct port targeting it and a reversed port whose counterpart
    // it is. The exposed port appears in neither side's list.
    assertEquals(listOf("global:8080", "reversed:6000@8080"), filterBackendForwardedPorts(ports, 8080).names())
    assertEquals(listOf("direct:9000@8080", "reversed:8080@7000"), filterFrontendForwardedPorts(ports, 8080).names())
    // No port uses 1, so the list is empty.
    assertEquals(emptyList<String>(), filterBackendForwardedPorts(ports, 1).names())
  }
}
