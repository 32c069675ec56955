// Stand-in for the reactive protocol library's call: the answering side sets a handler, the asking side starts the call, in-process.
package com.jetbrains.rd.framework.impl

class RdCall<TReq, TRes> {
  @Volatile
  private var handler: (suspend (TReq) -> TRes)? = null

  fun set(handler: suspend (TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(request: TReq): TRes = (handler ?: error("No handler answers this call")).invoke(request)
}
