package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PortForwardingSessionUtils {
  /** The port-forwarding suggestions shown to clients, by id. */
  val sessionsMap = ConcurrentHashMap<UUID, Suggestion>()
}
