// Stand-in for the host's modality states, and the coroutine-context element that carries one.
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    private val ANY = ModalityState("any")

    @JvmStatic
    fun any(): ModalityState = ANY

    private val NON_MODAL = ModalityState("non-modal")

    /** The modality of the calling code: the stand-in host runs no modal dialogs of its own. */
    @JvmStatic
    fun current(): ModalityState = NON_MODAL
  }
}

class ModalityStateElement(val modalityState: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)
