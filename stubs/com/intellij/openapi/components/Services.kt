// Stand-in for the host's service helpers.
package com.intellij.openapi.components

/**
 * Unlike the platform's service(), this stub returns getService's result directly, with no check
 * that throws serviceNotFoundError when the service is missing.
 */
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Throwable =
  IllegalStateException("Cannot find service ${serviceClass.name} in $componentManager")
