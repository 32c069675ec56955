package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.util.concurrent.ConcurrentHashMap

/** A remote client's session; [projectServicesToPreload] are created as each of its project sessions starts. */
class RemoteAppSessionImpl(
  clientId: ClientId,
  lifetime: Lifetime,
  kind: ClientKind = ClientKind.CONTROLLER,
  val projectServicesToPreload: List<Class<*>> = emptyList(),
) : ClientAppSession(lifetime, kind, clientId) {
  private val projectSessions = ConcurrentHashMap<Project, RemoteProjectSessionImpl>()

  fun getProjectSession(project: Project): RemoteProjectSessionImpl? = projectSessions[project]

  internal fun addProjectSession(session: RemoteProjectSessionImpl) {
    projectSessions[session.project] = session
    session.lifetime.onTermination { projectSessions.remove(session.project, session) }
  }
}

/** A remote client's session in one project: a service container that lives as long as [lifetime]. */
class RemoteProjectSessionImpl(override val appSession: RemoteAppSessionImpl, project: Project, val lifetime: Lifetime) :
  ClientProjectSession(project, appSession) {
  /** Creates the services to preload in [scope], together; the first failure is thrown. */
  suspend fun preloadServices(scope: CoroutineScope) {
    appSession.projectServicesToPreload.map { service -> scope.async { getService(service) } }.awaitAll()
  }
}

/** Hears when a client's sessions start. */
interface RemoteClientSessionListener {
  fun projectSessionStarted(projectSession: RemoteProjectSessionImpl, lifetime: Lifetime)
  fun clientSessionStarted(projectSession: RemoteProjectSessionImpl, solution: Solution, lifetime: Lifetime)
}
