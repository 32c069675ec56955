// Stand-in for the host's non-blocking read actions: the computation runs on the given executor unless expired, and its result is handed to the UI thread.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.awt.EventQueue
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class NonBlockingReadAction<T> internal constructor(
  private val computation: Callable<T>,
  private val expired: () -> Boolean = { false },
  private val onUi: ((T) -> Unit)? = null,
) {
  fun expireWhen(condition: () -> Boolean) = NonBlockingReadAction(computation, { expired() || condition() }, onUi)

  fun withDocumentsCommitted(project: Project) = this

  fun finishOnUiThread(modality: ModalityState, consumer: (T) -> Unit) = NonBlockingReadAction(computation, expired, consumer)

  /** Computes on [executor]; the result (null once expired) completes the future after the UI consumer ran. */
  fun submit(executor: Executor): CompletableFuture<T?> {
    val result = CompletableFuture<T?>()
    executor.execute {
      try {
        if (expired()) {
          result.complete(null)
          return@execute
        }
        val value = computation.call()
        val consumer = onUi
        if (consumer == null) result.complete(value)
        else EventQueue.invokeLater {
          if (!expired()) consumer(value)
          result.complete(value)
        }
      }
      catch (e: Throwable) {
        result.completeExceptionally(e)
      }
    }
    return result
  }
}

object ReadAction {
  @JvmStatic
  fun <T> nonBlocking(computation: Callable<T>) = NonBlockingReadAction(computation)

  @JvmStatic
  fun nonBlocking(task: Runnable) = NonBlockingReadAction(Callable { task.run() })
}
