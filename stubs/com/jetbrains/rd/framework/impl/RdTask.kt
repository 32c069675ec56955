// Stand-in for the reactive protocol library's task: a result set once, awaited by the asking side.
package com.jetbrains.rd.framework.impl

import kotlinx.coroutines.CompletableDeferred

class RdTask<T> {
  private val result = CompletableDeferred<T>()

  fun set(value: T) {
    result.complete(value)
  }

  suspend fun await(): T = result.await()
}
