package com.jetbrains.rdserver.protocol

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import java.util.concurrent.CopyOnWriteArrayList

/** One client's protocol-extension listeners: they hear of each project's solution once its messages are delivered. */
class PerClientProtocolExtListenerManager {
  private val listeners = CopyOnWriteArrayList<(RemoteProjectSessionImpl, Solution) -> Unit>()

  fun addListener(listener: (RemoteProjectSessionImpl, Solution) -> Unit) {
    listeners.add(listener)
  }

  fun startDeliveringMessages(projectSession: RemoteProjectSessionImpl, solution: Solution) =
    listeners.forEach { it(projectSession, solution) }
}
