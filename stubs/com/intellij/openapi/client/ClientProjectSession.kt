// Stand-in for a connected client's session in one project: a service container, known to its app session.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

open class ClientProjectSession(val project: Project, session: ClientAppSession) : ComponentManager() {
  open val appSession: ClientAppSession = session
  val clientId get() = appSession.clientId
  val isController get() = appSession.isController

  init {
    session.addProjectSession(this)
  }
}
