// Stand-in for the protocol library's component store: a session's components with the models they were shown as, by data id.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage {
  private val components = ConcurrentHashMap<Int, Component>()
  private val ids = ConcurrentHashMap<Component, Int>()
  private val lastId = AtomicInteger()

  /** Stores [component] under a new id while [lifetime] lives; the id goes into the model's data id. */
  fun storeComponent(component: Component, model: Any, lifetime: Lifetime): Int {
    val id = lastId.incrementAndGet()
    components[id] = component
    ids[component] = id
    (model as? com.jetbrains.rd.ide.model.BeAbstractPopup)?.dataId?.valueOrNull = id
    lifetime.onTermination {
      components.remove(id)
      ids.remove(component)
    }
    return id
  }

  fun tryGetComponentByDataId(id: Int): Component? = components[id]

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): ConverterStorage = session.getService(ConverterStorage::class.java)

    /** The id [session]'s client knows [component] by. */
    @JvmStatic
    fun getComponentId(component: Component?, session: ClientAppSession): Int? = component?.let { getInstance(session).ids[it] }
  }
}
