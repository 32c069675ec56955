// Stand-in for the host's virtual file.
package com.intellij.openapi.vfs

data class VirtualFile(val path: String) {
  val name: String get() = path.substringAfterLast('/')
  override fun toString() = path
}
