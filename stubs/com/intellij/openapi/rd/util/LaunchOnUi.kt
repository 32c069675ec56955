// Stand-in for the host's UI launcher: a coroutine on the event thread that the lifetime's end cancels.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launchOnUi(block: suspend CoroutineScope.() -> Unit): Job {
  val job = CoroutineScope(Dispatchers.EDT).launch(block = block)
  onTermination { job.cancel() }
  return job
}
