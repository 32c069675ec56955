/*
 * Sends the action registry through the host unless ActionTimestampKey reports that sending is
 * skipped.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionsModel

internal class ExtensionCreatedRegistration(private val host: BackendActionsRegistrationHost, private val model: AsyncActionsModel) {
  suspend fun execute() {
    try {
      if (!ActionTimestampKey.isRegistrySendSkipped()) {
        host.sendActionRegistry(model)
      }
    }
    catch (e: IllegalStateException) {
      // unwrap returns the same instance, so callers receive the original exception.
      throw e.unwrap()
    }
  }

  // Returns the exception unchanged
  private fun IllegalStateException.unwrap(): IllegalStateException {
    return this
  }
}
