/*
 * Fires a ready list of registration models to the client, but only when ActionTimestampKey
 * reports the registry state as checked.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel

internal class SendActionRegistryBlock(private val actionsModel: AsyncActionsModel, private val models: List<ActionRegistrationModel>) {
  suspend fun execute() {
    if (!ActionTimestampKey.isRegistryStateChecked()) return
    actionsModel.registerActions.fire(models)
  }
}
