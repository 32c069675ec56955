package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/** Turns actions into the registration models a client knows them by. */
class BackendActionConverter {
  class Options(val session: ClientAppSession)

  /** The action's registration model; null for separators, empty actions and actions without an id. */
  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    if (action is Separator || action is EmptyAction) return null
    val id = BackendActionIdProvider.getId(action, options.session) ?: return null
    return ActionRegistrationModel(id, action.templatePresentation.text, action is ActionGroup)
  }
}

object BackendActionIdProvider {
  /** The id a client knows [action] by: a wrapper's own id, else the id it is registered under. */
  fun getId(action: AnAction, session: ClientAppSession): String? =
    (action as? CompositeIdWrapperGroup)?.id ?: ActionManager.getInstance().getId(action)
}

/** Several actions under one id, as a group. */
class CompositeIdWrapperGroup(val id: String, val actions: List<AnAction>) : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}
