package com.jetbrains.rdserver.portProcess

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.CoroutineScope

/** Tells the listener that the client's project session started. */
internal class ProjectSessionStarter(
  private val listener: RemoteClientSessionListener,
  private val lifetime: LifetimeDefinition,
  private val projectSession: RemoteProjectSessionImpl,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = listener.projectSessionStarted(projectSession, lifetime)
}

/** Marks the solution loaded: its messages now reach the client. */
internal class MessageDeliveryRunner(private val solution: Solution) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = solution.isLoaded.set(true)
}

/** Tells the listener that the client's session runs on the solution. */
internal class ClientSessionRunner(
  private val listener: RemoteClientSessionListener,
  private val lifetime: LifetimeDefinition,
  private val projectSession: RemoteProjectSessionImpl,
  private val solution: Solution,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = listener.clientSessionStarted(projectSession, solution, lifetime)
}
