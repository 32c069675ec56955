package com.jetbrains.rdserver.portProcess

import com.intellij.platform.split.connection.s.g
import com.intellij.platform.split.connection.s.s.r.T
import com.intellij.platform.split.connection.s.x
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdserver.sessions.ConnectionSession
import com.jetbrains.rdserver.sessions.State
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Where clients connect: it decides whom to let in and keeps their connections. */
internal interface ConnectionHost {
  /** Completes [stateFuture] with the host's decision about the client [remoteId]. */
  fun askForConfirmationIfNeeded(remoteId: String, transport: Transport, wire: x, stateFuture: CompletableFuture<State>)

  fun onSessionTerminated(session: ConnectionSession)

  /** Keeps [connection] for as long as [lifetime] lives, registering it on [scheduler]'s thread. */
  fun attachConnection(lifetime: Lifetime, connection: T, scheduler: IScheduler, dedicated: Boolean)
}

/**
 * The host's connection point, configured with its access: whether a password is needed, how many clients may be in at
 * once, and which clients are denied.
 */
internal class BackendConnectionHost(
  private val passwordRequired: Boolean,
  private val clientLimit: Int,
  private val deniedClients: Set<String> = emptySet(),
) : ConnectionHost {
  private val sessions = ConcurrentHashMap<String, ConnectionSession>()
  private val allowedClients = ConcurrentHashMap.newKeySet<String>()

  /** The connections attached, with whether each is dedicated. */
  val connections = CopyOnWriteArrayList<Pair<T, Boolean>>()

  val sessionIds: Set<String> get() = sessions.keys

  /** An incoming [wire] of the client at [transport]: joins that client's session, or opens one. */
  fun connect(wire: x, transport: Transport): CompletableFuture<g> =
    sessions.computeIfAbsent(transport.remoteId) { ConnectionSession(this, transport, trusted = false) }.connect(wire, transport)

  /** Ends the session of the client [remoteId], if it has one. */
  fun close(remoteId: String) {
    sessions[remoteId]?.close()
  }

  override fun askForConfirmationIfNeeded(remoteId: String, transport: Transport, wire: x, stateFuture: CompletableFuture<State>) {
    val state = synchronized(allowedClients) {
      when {
        remoteId in deniedClients -> State.AccessDenied
        passwordRequired -> State.Password
        allowedClients.size >= clientLimit -> State.LimitationReached
        else -> State.Allowed.also { allowedClients.add(remoteId) }
      }
    }
    stateFuture.complete(state)
  }

  override fun onSessionTerminated(session: ConnectionSession) {
    if (sessions.remove(session.remoteId, session)) allowedClients.remove(session.remoteId)
  }

  override fun attachConnection(lifetime: Lifetime, connection: T, scheduler: IScheduler, dedicated: Boolean) {
    val entry = connection to dedicated
    scheduler.queue {
      connections.add(entry)
      lifetime.onTermination { connections.remove(entry) }
    }
  }
}
