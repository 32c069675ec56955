package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession

/** What a client may do in a project: the controller may write files, a guest once it is allowed to. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  @Volatile
  private var fileWriteAllowed = session.isController

  fun setFileWriteAccess(allowed: Boolean) {
    fileWriteAllowed = allowed
  }

  fun hasFileWriteAccess(): Boolean = fileWriteAllowed

  companion object {
    fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.getService(ClientPermissionManager::class.java)
  }
}
