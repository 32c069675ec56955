// Stand-in for the host's client id: a client's name, and the coroutine-context element that carries it.
package com.intellij.codeWithMe

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String)

class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdContextElement(this)
