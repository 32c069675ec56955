// Stand-in for the protocol library's delayed future: completes once the duration has passed.
package com.jetbrains.rd.platform.util

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

fun Duration.delayFuture(): CompletableFuture<Unit> =
  CompletableFuture.supplyAsync({ }, CompletableFuture.delayedExecutor(toNanos(), TimeUnit.NANOSECONDS))
