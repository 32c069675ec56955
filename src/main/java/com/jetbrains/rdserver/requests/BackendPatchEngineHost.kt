package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A client session's patch engine, and the scope of the work it does; the scope ends with the session. */
class BackendPatchEngineHost(session: ClientAppSession) {
  val engine = RdPatchEngine()
  val scope = CoroutineScope(Job())

  init {
    session.lifetime.onTermination { scope.coroutineContext[Job]!!.cancel() }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost = session.getService(BackendPatchEngineHost::class.java)
  }
}

fun ClientAppSession.getEngine(): PatchEngine = BackendPatchEngineHost.getInstance(this).engine
