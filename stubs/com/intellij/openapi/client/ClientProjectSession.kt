// Stand-in for a connected client's session in one project: a service container.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

open class ClientProjectSession(val project: Project, open val appSession: ClientAppSession) : ComponentManager() {
  val clientId get() = appSession.clientId
  val isController get() = appSession.isController
}
