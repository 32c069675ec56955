package com.jetbrains.rdserver.portProcess

import kotlinx.coroutines.Dispatchers
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Resolves a client's address without blocking the caller. [resolve] is written the way the compiler writes a suspending
 * function: its state lives in an [AddressResolveContinuation], which re-enters it once the lookup is done.
 */
internal class AddressResolver {
  suspend fun resolve(address: InetSocketAddress): InetSocketAddress =
    suspendCoroutineUninterceptedOrReturn { continuation -> resolve(this, address, continuation) } as InetSocketAddress

  companion object {
    const val RESUMED = Int.MIN_VALUE

    /** Starts resolving [address], or, re-entered by its continuation, returns the lookup's result. */
    fun resolve(resolver: AddressResolver, address: InetSocketAddress?, continuation: Continuation<Any?>): Any? {
      val state = if (continuation is AddressResolveContinuation && continuation.labelBits and RESUMED != 0) {
        continuation.apply { labelBits -= RESUMED }
      }
      else AddressResolveContinuation(resolver, continuation)

      when (state.suspendIndex) {
        0 -> {
          val host = address!!.hostString
          state.pendingHost = host
          state.suspendIndex = 1
          Dispatchers.IO.dispatch(state.context, Runnable {
            state.intercepted().resumeWith(runCatching { InetSocketAddress(InetAddress.getByName(host), address.port) })
          })
          return COROUTINE_SUSPENDED
        }
        1 -> {
          @Suppress("UNCHECKED_CAST")
          return (state.resultValue as Result<Any?>).getOrThrow()
        }
        else -> error("The lookup of ${state.pendingHost} was resumed twice")
      }
    }
  }
}
