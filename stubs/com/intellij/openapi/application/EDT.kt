// Stand-in for the host's event-thread dispatcher: coroutines resumed on the Swing event dispatch thread.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

/** Runs [action] on the event dispatch thread: at once when called there. */
fun runInEdt(action: () -> Unit) = if (EventQueue.isDispatchThread()) action() else EventQueue.invokeLater(action)
