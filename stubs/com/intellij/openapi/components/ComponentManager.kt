// Stand-in for the host's service containers: a service is created on its first request (given its owner when its constructor takes one) and cached.
package com.intellij.openapi.components

interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T
}

abstract class ComponentManager : ComponentManagerEx {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.first { c -> c.parameterCount == 0 || c.parameterTypes.singleOrNull()?.isInstance(this) == true }
      constructor.isAccessible = true
      try {
        if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
      }
      catch (e: java.lang.reflect.InvocationTargetException) {
        throw e.cause ?: e
      }
    })
  }

  /** The host's own implementation of a service. */
  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) = synchronized(services) { services[serviceClass] = instance }

  /** The service's instance when one was created or registered, without creating one. */
  fun <T : Any> getRegisteredService(serviceClass: Class<T>): T? = synchronized(services) { services[serviceClass]?.let(serviceClass::cast) }

  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
}
