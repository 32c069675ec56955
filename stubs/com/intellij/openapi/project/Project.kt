// Stand-in for a host project: a named service container that can be disposed.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

class Project(val name: String) : ComponentManager() {
  @Volatile
  var isDisposed = false
    private set

  fun dispose() {
    isDisposed = true
  }
}
