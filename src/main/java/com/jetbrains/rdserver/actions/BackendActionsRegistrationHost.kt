package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.AsyncActionsModel

/** Sends a client the registry of actions, and each registered action's new model when it changes. */
class BackendActionsRegistrationHost(private val session: ClientAppSession) {
  val converter = BackendActionConverter()
  private val options = BackendActionConverter.Options(session)

  /** The client's actions model was created: it gets the registry, unless that is skipped. */
  suspend fun modelCreated(model: AsyncActionsModel) = ExtensionCreatedRegistration(this, model).execute()

  suspend fun sendActionRegistry(model: AsyncActionsModel) {
    val manager = ActionManager.getInstance()
    val actions = manager.getActionIds().mapNotNull { manager.getAction(it) }
    SendActionRegistryBlock(model, actions.mapNotNull { converter.createModel(it, options) }).execute()
    for (action in actions) {
      val listener = ActionChangeListener(this, action, options, model)
      action.templatePresentation.addPropertyChangeListener(listener)
      session.lifetime.onTermination { action.templatePresentation.removePropertyChangeListener(listener) }
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendActionsRegistrationHost = session.getService(BackendActionsRegistrationHost::class.java)
  }
}
