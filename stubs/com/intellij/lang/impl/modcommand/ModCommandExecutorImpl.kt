// Stand-in for the host's mod-command executor: it records the commands it executes; an error message fails a batch.
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Both methods only record the command, whereas the host's executor applies it to the project.
 */
open class ModCommandExecutorImpl : ModCommandExecutor {
  val executed = CopyOnWriteArrayList<ModCommand>()

  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    executed.add(command)
  }

  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    executed.add(command)
    return if (command is ModDisplayMessage && command.kind == ModDisplayMessage.MessageKind.ERROR) ModCommandExecutor.BatchExecutionResult.Error(command.messageText)
    else ModCommandExecutor.BatchExecutionResult.SUCCESS
  }
}
