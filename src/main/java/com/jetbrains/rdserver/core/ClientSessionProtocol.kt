package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol

/** The protocol that carries a client session's models to its client: one for each session. */
fun ClientAppSession.getProtocol(): IProtocol = getService(SessionProtocol::class.java).protocol

@get:JvmName("protocol")
val ClientAppSession.protocol: IProtocol get() = getProtocol()

internal class SessionProtocol {
  val protocol: IProtocol = Protocol()
}

/** The project session's solution: the model that project-level models extend. */
val ClientProjectSession.protocolModel: Solution get() = getService(SessionSolution::class.java).solution

internal class SessionSolution(session: ClientProjectSession) {
  val solution = Solution(session.project.name)
}
