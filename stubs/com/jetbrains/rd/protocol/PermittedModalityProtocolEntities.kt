// Stand-in for the protocol library's modality pumping: the models whose messages go through in a modality, while their lifetime lives.
package com.jetbrains.rd.protocol

import com.intellij.openapi.application.ModalityState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

class PermittedModalityProtocolEntities {
  val permitted = ConcurrentHashMap<Any, ModalityState>()

  fun setModalityForPumping(lifetime: Lifetime, entity: Any, modality: ModalityState) {
    permitted[entity] = modality
    lifetime.onTermination { permitted.remove(entity) }
  }

  companion object {
    private val instance = PermittedModalityProtocolEntities()

    @JvmStatic
    fun getInstance() = instance
  }
}
