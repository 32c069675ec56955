/*
 * Creates a project session for the client's app session and registers it with that session before
 * returning it. The new session's end follows the lifetime that is passed in.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

object SessionInitializer {
  /** Opens [session]'s session for [project]; it ends with [lifetime]. */
  fun initialize(session: RemoteAppSessionImpl, lifetime: LifetimeDefinition, project: Project): RemoteProjectSessionImpl =
    RemoteProjectSessionImpl(session, project, lifetime).also { session.addProjectSession(it) }
}
