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

  /** [node] and its ancestors up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
