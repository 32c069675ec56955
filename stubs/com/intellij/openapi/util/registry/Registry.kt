// Stand-in for the host's registry: settings by key, false or empty unless set.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  @JvmStatic
  fun `is`(key: String): Boolean = values[key] == "true"

  @JvmStatic
  fun stringValue(key: String): String = values[key] ?: ""

  @JvmStatic
  fun setValue(key: String, value: String?) {
    if (value == null) values.remove(key) else values[key] = value
  }
}
