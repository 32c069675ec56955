package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol

/** The protocol that carries a client session's models to its client: one for each session. */
fun ClientAppSession.getProtocol(): IProtocol = getService(SessionProtocol::class.java).protocol

@get:JvmName("protocol")
val ClientAppSession.protocol: IProtocol get() = getProtocol()

internal class SessionProtocol {
  val protocol: IProtocol = Protocol()
}
