// Stand-in for the host's disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
