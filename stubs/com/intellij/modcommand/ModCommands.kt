// Stand-in for the host's mod commands: the kinds of change an intention asks for, its context, and the executor's batch result.
package com.intellij.modcommand

import com.intellij.openapi.project.Project

sealed interface ModCommand {
  companion object {
    @JvmStatic
    fun error(message: String): ModCommand = ModDisplayMessage(message, ModDisplayMessage.MessageKind.ERROR)
  }
}

class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}

class ModDisplayMessage(val messageText: String, val kind: MessageKind) : ModCommand {
  enum class MessageKind { INFORMATION, ERROR }
}

/**
 * Empty here, like most commands below, whereas the host's commands carry the data they act on.
 */
class ModUpdateSystemOptions : ModCommand
class ModShowConflicts : ModCommand
class ModEditOptions : ModCommand
class ModChooseAction : ModCommand
class ModCopyToClipboard(val content: String) : ModCommand
class ModOpenUrl(val url: String) : ModCommand
class ModCreateFile : ModCommand
class ModDeleteFile : ModCommand
class ModMoveFile : ModCommand
class ModHighlight : ModCommand
class ModNavigate : ModCommand
object ModNothing : ModCommand
class ModStartRename : ModCommand
class ModStartTemplate : ModCommand
class ModUpdateFileText(val oldText: String, val newText: String) : ModCommand
class ModUpdateReferences : ModCommand

/**
 * Holds only the project, whereas the host's context also holds the file, offset, selection and
 * element.
 */
class ActionContext(val project: Project)

interface ModCommandExecutor {
  sealed interface BatchExecutionResult {
    object SUCCESS : BatchExecutionResult {
      override fun toString() = "SUCCESS"
    }

    data class Error(val message: String) : BatchExecutionResult
  }

  fun executeInteractively(context: ActionContext, command: ModCommand, editor: com.intellij.openapi.editor.Editor?)
  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult
}
