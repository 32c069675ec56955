// Stand-in for the protocol library's service base: a service with a lifetime that ends when it is disposed.
package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.Lifetime

abstract class LifetimedService {
  protected val serviceLifetime = Lifetime.Eternal.createNested()

  open fun dispose() = serviceLifetime.terminate()
}
