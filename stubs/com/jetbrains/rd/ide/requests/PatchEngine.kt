// Stand-in for the protocol library's patch engine: nested accumulating sessions collect the changes pushed into their scope; closing one completes it and, when asked to, sends its patch.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.CompletableDeferred
import java.io.Closeable

class ChangeScope {
  private val changes = ArrayList<RdPatchItem>()

  fun pushChange(item: RdPatchItem) = synchronized(changes) { changes.add(item) }

  internal fun takeAll(): List<RdPatchItem> = synchronized(changes) { changes.toList().also { changes.clear() } }
}

interface PatchEngine {
  val hasActivePatch: Boolean
  fun softAssertThereIsNoActivePatch(message: String)
  fun openAccumulatingSession(
    sendOnClose: Boolean,
    name: String,
    reason: ChangeReason = ChangeReason.OTHER,
    commandClass: Class<*>? = null,
    requester: Any? = null,
  ): RdPatchEngine.ChangeAccumulatingSessionToken
  fun closeCurrentSession(name: String)
  fun getCurrentChangeScope(): ChangeScope
}

class RdPatchEngine : PatchEngine {
  private val sessions = ArrayDeque<ChangeAccumulatingSession>()

  /** The patches sent to the client. */
  val sentPatches = Signal<RdPatch>()

  /** "opened NAME" and "closed NAME" for each accumulating session. */
  val sessionEvents = Signal<String>()

  class ChangeAccumulatingSession(val name: String, val reason: ChangeReason, internal val sendOnClose: Boolean) {
    val changeScope = ChangeScope()
    private val completed = CompletableDeferred<Unit>()

    fun buildPatchAndClear() = RdPatch(name, changeScope.takeAll())

    suspend fun awaitCompleted() = completed.await()

    internal fun complete() = completed.complete(Unit)
  }

  inner class ChangeAccumulatingSessionToken(val session: ChangeAccumulatingSession) : Closeable {
    override fun close() = close(session)
  }

  fun getCurrentSession(): ChangeAccumulatingSession? = synchronized(sessions) { sessions.lastOrNull() }

  override val hasActivePatch: Boolean get() = getCurrentSession() != null

  override fun softAssertThereIsNoActivePatch(message: String) {
    if (hasActivePatch) Logger.getInstance(RdPatchEngine::class.java).error("$message: ${getCurrentSession()?.name} is active")
  }

  override fun openAccumulatingSession(sendOnClose: Boolean, name: String, reason: ChangeReason, commandClass: Class<*>?, requester: Any?) =
    ChangeAccumulatingSession(name, reason, sendOnClose).let { session ->
      synchronized(sessions) { sessions.addLast(session) }
      sessionEvents.fire("opened $name")
      ChangeAccumulatingSessionToken(session)
    }

  override fun closeCurrentSession(name: String) {
    getCurrentSession()?.let(::close)
  }

  override fun getCurrentChangeScope(): ChangeScope = (getCurrentSession() ?: error("No patch session is open")).changeScope

  private fun close(session: ChangeAccumulatingSession) {
    if (!synchronized(sessions) { sessions.remove(session) }) return
    sessionEvents.fire("closed ${session.name}")
    if (session.sendOnClose) sentPatches.fire(session.buildPatchAndClear())
    session.complete()
  }
}
