package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.ActionTimestampModel

/** Names a kind of timestamp: the data key whose value the timestamp restores. */
class ActionTimestampKey<T : ActionTimestamp<M>, M : ActionTimestampModel>(val name: String) {
  companion object {
    /** Whether the action registry is kept from the client (registry key "rdserver.actions.registry.skip.send"). */
    fun isRegistrySendSkipped(): Boolean = Registry.`is`("rdserver.actions.registry.skip.send")

    /** Whether the registry's state lets the action registry go to the client: it does unless held (registry key "rdserver.actions.registry.state.held"). */
    fun isRegistryStateChecked(): Boolean = !Registry.`is`("rdserver.actions.registry.state.held")
  }
}

/** What the client's data context held for [key] when it sent a request, as [model]; [getData] restores the value. */
abstract class ActionTimestamp<M : ActionTimestampModel>(val key: ActionTimestampKey<*, M>, val model: M) {
  open fun getData(): Any? = null

  companion object {
    @JvmStatic
    var marker: IntArray? = null
      private set

    @JvmStatic
    fun setMarkerArray(array: IntArray) {
      marker = array
    }
  }
}

/** The timestamps of one request; as a data context, each answers for its key's name. */
class ActionTimestampSet(val timestamps: List<ActionTimestamp<*>>) {
  val dataContext: DataContext = object : DataContext {
    override fun getData(dataId: String): Any? = timestamps.firstOrNull { it.key.name == dataId }?.getData()
  }
}

/** A validator's answer: the set to use instead of the request's. */
class TimestampUpgradeResult(val set: ActionTimestampSet)
