// Stand-in for the host's client id: a client's name, and the coroutine-context element that carries it.
package com.intellij.codeWithMe

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  companion object {
    private val currentId = ThreadLocal.withInitial { ClientId("host") }

    /** The client the calling thread works for: the host's own unless inside [withClientId]. */
    @JvmStatic
    val current: ClientId get() = currentId.get()

    /** The current client as a coroutine-context element. */
    @JvmStatic
    fun coroutineContext(): CoroutineContext = current.asContextElement()

    @JvmStatic
    fun <T> withClientId(clientId: ClientId, block: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return block()
      }
      finally {
        currentId.set(previous)
      }
    }
  }
}

fun <T> withClientId(clientId: ClientId, block: () -> T): T = ClientId.withClientId(clientId, block)

class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdContextElement(this)
