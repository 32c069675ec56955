// Stand-in for the host's command processor: the command being run, as the host sets it.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager

enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }

class CommandProcessor {
  @Volatile
  var currentCommandName: String? = null
  @Volatile
  var currentCommand: Any? = null
  @Volatile
  var isUndoTransparentActionInProgress = false

  companion object {
    @JvmStatic
    fun getInstance(): CommandProcessor = ApplicationManager.getApplication().getService(CommandProcessor::class.java)
  }
}
