package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls the host, or null while none is connected. */
fun getControllerSessionOrNull(application: Application): ClientAppSession? =
  application.getService(ClientSessionsManager::class.java).getSessions(ClientKind.CONTROLLER).firstOrNull()

@JvmName("controllerSessionOrNull")
fun Application.getControllerSessionOrNull(): ClientAppSession? = getControllerSessionOrNull(this)
