// Stand-in for the host's alarm: requests run after their delay on the event thread, until the alarm's disposable is disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import java.awt.EventQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

open class Alarm(parent: Disposable) : Disposable {
  @Volatile
  var isDisposed = false
    private set

  init {
    Disposer.register(parent, this)
  }

  fun addRequest(request: () -> Unit, delayMillis: Int, modality: ModalityState) {
    if (isDisposed) return
    timer.schedule({ EventQueue.invokeLater { if (!isDisposed) request() } }, delayMillis.toLong(), TimeUnit.MILLISECONDS)
  }

  override fun dispose() {
    isDisposed = true
  }

  private companion object {
    val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "Alarm").apply { isDaemon = true } }
  }
}
