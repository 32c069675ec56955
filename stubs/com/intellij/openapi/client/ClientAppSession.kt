// Stand-in for a connected client's session on the host: a service container with the client's lifetime, known to the sessions manager while it lives.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

/** A session's kind; REMOTE, as a filter, takes the controller's and the guests' sessions. */
enum class ClientKind { LOCAL, CONTROLLER, GUEST, REMOTE }

open class ClientAppSession(val lifetime: Lifetime, val kind: ClientKind = ClientKind.CONTROLLER, val clientId: ClientId = ClientId("client")) : ComponentManager() {
  init {
    ApplicationManager.getApplication().getService(ClientSessionsManager::class.java).add(this)
  }

  val isController: Boolean get() = kind == ClientKind.CONTROLLER
  val isGuest: Boolean get() = kind == ClientKind.GUEST
  val isDisposed: Boolean get() = !lifetime.isAlive
  val isLocal: Boolean get() = kind == ClientKind.LOCAL
  val isRemote: Boolean get() = !isLocal

  private val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()

  internal fun addProjectSession(session: ClientProjectSession) = projectSessions.add(session)

  fun getProjectSessions(): List<ClientProjectSession> = projectSessions.toList()
}

/** The application's sessions. */
class ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  internal fun add(session: ClientAppSession) {
    sessions.add(session)
    session.lifetime.onTermination { sessions.remove(session) }
  }

  fun getSessions(kind: ClientKind): List<ClientAppSession> =
    sessions.filter { it.kind == kind || kind == ClientKind.REMOTE && it.kind != ClientKind.LOCAL }

  companion object {
    @JvmStatic
    fun getAppSession(clientId: ClientId): ClientAppSession? =
      ApplicationManager.getApplication().getService(ClientSessionsManager::class.java).sessions.firstOrNull { it.clientId == clientId }
  }
}
