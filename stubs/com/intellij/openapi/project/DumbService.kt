// Stand-in for the host's dumb mode: while indexing, only dumb-aware things are usable.
package com.intellij.openapi.project

interface DumbAware

class DumbService {
  @Volatile
  var isDumb = false

  fun isUsableInCurrentContext(o: Any): Boolean = !isDumb || o is DumbAware

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)
  }
}
