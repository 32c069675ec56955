// Stand-in for the reactive protocol library's protocol: here in-process, it holds one instance of each model extension.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

interface IProtocol {
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

class Protocol : IProtocol {
  private val extensions = HashMap<KClass<*>, Any>()

  override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
    synchronized(extensions) { clazz.java.cast(extensions.getOrPut(clazz, create)) }
}
