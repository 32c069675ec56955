// Stand-in for the host's job-to-disposable link.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

fun Job.cancelOnDispose(disposable: Disposable) = Disposer.register(disposable) { cancel() }
