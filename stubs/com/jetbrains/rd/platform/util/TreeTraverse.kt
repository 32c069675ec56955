// Stand-in for the protocol library's tree traversal.
package com.jetbrains.rd.platform.util

object TreeTraverse {
  /** The descendants of [root], depth first, each before its own. */
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> = sequence {
    children(root).forEach {
      yield(it)
      yieldAll(descendantsDfs(it, children))
    }
  }
}
