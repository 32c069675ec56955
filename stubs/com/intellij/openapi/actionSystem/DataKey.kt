// Stand-in for the host's data keys: a named key.
package com.intellij.openapi.actionSystem

class DataKey<T> private constructor(val name: String) {
  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}
