// Stand-in for the reactive protocol library's call: the answering side sets a handler, the asking side starts the call, in-process; each call's lifetime is nested in the caller's.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime

class RdCall<TReq, TRes> {
  @Volatile
  private var handler: (suspend (Lifetime, TReq) -> TRes)? = null

  fun set(handler: suspend (TReq) -> TRes) = setSuspend { _, request -> handler(request) }

  /** A handler that answers through a task it completes later. */
  @JvmName("setTask")
  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) = setSuspend { lifetime, request -> handler(lifetime, request).await() }

  fun setSuspend(handler: suspend (Lifetime, TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(request: TReq): TRes = startSuspending(Lifetime.Eternal, request)

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    val callLifetime = lifetime.createNested()
    try {
      return (handler ?: error("No handler answers this call")).invoke(callLifetime, request)
    }
    finally {
      callLifetime.terminate()
    }
  }
}
