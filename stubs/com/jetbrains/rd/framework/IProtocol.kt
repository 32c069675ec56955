// Stand-in for the reactive protocol library's protocol: here in-process, it holds one instance of each model extension.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

/** A model that other models extend: one instance of each extension class. */
open class RdExtensible {
  private val extensions = HashMap<KClass<*>, Any>()

  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
    synchronized(extensions) { clazz.java.cast(extensions.getOrPut(clazz, create)) }
}

interface IProtocol {
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

class Protocol : RdExtensible(), IProtocol
