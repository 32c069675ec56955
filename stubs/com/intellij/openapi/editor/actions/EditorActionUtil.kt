// Stand-in for the host's editor command groups.
package com.intellij.openapi.editor.actions

object EditorActionUtil {
  @JvmField val EDIT_COMMAND_GROUP = Any()
  @JvmField val DELETE_COMMAND_GROUP = Any()
}
