// Stand-in for the host's session iteration.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

object ClientSessionsUtil {
  @JvmStatic
  fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) =
    application.getService(ClientSessionsManager::class.java).getSessions(kind).forEach(action)
}
