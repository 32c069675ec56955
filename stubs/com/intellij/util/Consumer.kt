// Stand-in for the host's consumer.
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
