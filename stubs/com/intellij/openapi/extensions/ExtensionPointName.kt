// Stand-in for the host's extension points: each point keeps the extensions registered with it.
package com.intellij.openapi.extensions

import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  private val extensions = CopyOnWriteArrayList<T>()

  val extensionList: List<T> get() = extensions.toList()

  fun registerExtension(extension: T) {
    extensions.add(extension)
  }

  /** The first extension that [predicate] accepts; an extension whose check fails is passed. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensions.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
