/*
 * Answers a client's action requests arriving on an AsyncActionsModel. Each request rebuilds a
 * data context from its timestamp models through every BackendActionTimestampProvider, opens a new
 * update session on it, and resolves the action or group by id from the ActionManager, throwing
 * when the id is unknown or is not a group. Updates return one presentation model, children come
 * back as registration models, and expansions run the session and pass its caches to
 * dumpUpdateSessionCaches. Nothing cached in one request's session is reused by another.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.withClientId
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionImpl
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.PresentationModel

/**
 * Answers a client's action requests: finds the action by id, updates it in the data context the request's timestamps
 * restore, and converts the result.
 */
class BackendAsyncActionHost(private val session: ClientAppSession) {
  private val options = BackendActionConverter.Options(session)
  /**
   * A getter, so each use looks up the session's registration host and converts with the same
   * converter it uses for the registry.
   */
  private val converter get() = BackendActionsRegistrationHost.getInstance(session).converter

  /**
   * Installs a handler for each of the model's four calls; each handler wraps this host and the
   * incoming request in a run object.
   */
  fun bind(model: AsyncActionsModel) {
    model.updateAction.set { BindWithModelUpdate(this, it).run() }
    model.getChildren.set { BindWithModelChildren(this, it).run() }
    model.expandGroup.set { BindWithModelExpand(this, it).run() }
    model.rearrangeActions.set { BindWithModelRearrange(this, it).run() }
  }

  /**
   * Merges every provider's timestamps into one set. Its data context answers a data id from the
   * first timestamp whose key name matches, so when two providers give the same key, the earlier
   * provider in extension order wins.
   */
  private fun updateSession(timestamps: ActionTimestampSetModel): SuspendingUpdateSessionImpl {
    // the providers restore the timestamps for the client the request comes from
    val set = ActionTimestampSet(withClientId(session.clientId) { BackendActionTimestampProvider.EP.extensionList.flatMap { it.createSet(timestamps).timestamps } })
    return SuspendingUpdateSessionImpl(set.dataContext)
  }

  private fun action(id: String): AnAction = ActionManager.getInstance().getAction(id) ?: error("No action is registered as $id")

  private fun group(id: String): ActionGroup = action(id) as? ActionGroup ?: error("$id is not a group")

  suspend fun updateAction(request: AsyncActionUpdateRequest): PresentationModel {
    val action = action(request.actionId)
    return updateSession(request.timestamps).presentationEx(action).toModel(action, session)
  }

  /**
   * Children the converter rejects (separators, empty actions, actions without an id) are left out
   * of the list.
   */
  suspend fun getChildren(request: AsyncActionUpdateRequest): List<ActionRegistrationModel> =
    updateSession(request.timestamps).expandedChildren(group(request.actionId)).mapNotNull { converter.createModel(it, options) }

  suspend fun expandGroup(request: AsyncActionUpdateRequest): AsyncActionGroupExpandResponse =
    expand(group(request.actionId), request.timestamps)

  /** Expands the client's visible children of a group in the order the group gives them, under the group's id. */
  suspend fun rearrangeActions(request: AsyncActionRearrangeRequest): AsyncActionGroupExpandResponse {
    val group = group(request.groupId)
    // An unknown id among the requested actions throws before anything is expanded. The wrapper
    // keeps the group's own id, which dumpUpdateSessionCaches skips as an action but
    // checkResultForTargetGroup uses in its error report.
    return expand(CompositeIdWrapperGroup(request.groupId, group.postProcessVisibleChildren(request.actionIds.map(::action))), request.timestamps)
  }

  private suspend fun expand(group: ActionGroup, timestamps: ActionTimestampSetModel): AsyncActionGroupExpandResponse {
    val updateSession = updateSession(timestamps)
    // The returned children are discarded; the call is made so that the session's caches hold the
    // presentations and children that are dumped next.
    updateSession.expandedChildren(group)
    val (presentations, children, inlineActions) = dumpUpdateSessionCaches(updateSession, session, converter, options, group)
    return AsyncActionGroupExpandResponse(presentations, children, inlineActions)
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendAsyncActionHost = session.getService(BackendAsyncActionHost::class.java)
  }
}
