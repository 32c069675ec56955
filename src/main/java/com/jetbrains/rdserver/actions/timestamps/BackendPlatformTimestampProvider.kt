/*
 * Converts between the platform's own timestamps and their request models. One createSet rebuilds
 * status-bar and suggestion timestamps from a request's models, binding the status bar to a
 * project session of the current client and dropping any other kind. The other captures them from
 * a live data context, finding the session by the status bar's project and the suggestion by value
 * in the port-forwarding sessions map. Both read the sessions of ClientId.current, so they must
 * run under the requesting client's id, as BackendAsyncActionHost does.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils

/** The plug-in's own timestamps: the status bar of the current client's project session, and port-forwarding suggestions. */
class BackendPlatformTimestampProvider : BackendActionTimestampProvider {
  /**
   * Read again on every access; it is empty when the current client has no app session.
   */
  private val projectSessions get() = ClientSessionsManager.getAppSession(ClientId.current)?.getProjectSessions().orEmpty()

  /** The client's project session that has the editor open, or its first one. */
  private fun projectSession(fileEditorId: RdFileEditorId?): ClientProjectSession? {
    val sessions = projectSessions
    // Example: with sessions A and B and the editor open only in B, B is chosen; with a null id or
    // no match, A is chosen; with no sessions the result is null and the status-bar timestamp is
    // dropped.
    return sessions.firstOrNull { fileEditorId != null && BackendFileEditorHost.getInstance(it).getEditor(fileEditorId) != null } ?: sessions.firstOrNull()
  }

  override fun createSet(setModel: ActionTimestampSetModel) = ActionTimestampSet(setModel.timestamps.mapNotNull { model ->
    when (model) {
      is StatusBarTimestampModel -> projectSession(model.fileEditorId)?.let { StatusBarTimestamp(it, model.fileEditorId) }
      is SuggestionTimestampModel -> SuggestionTimestamp(model.suggestionId)
      else -> null
    }
  })

  /**
   * A status bar whose project matches none of the client's sessions gives no timestamp, and its
   * editor id is null when it has no current editor.
   */
  override fun createSet(dataContext: DataContext) = ActionTimestampSet(listOfNotNull(
    (dataContext.getData(StatusBarTimestamp.NAME.name) as? StatusBar)?.let { statusBar ->
      projectSessions.firstOrNull { it.project == statusBar.project }?.let { session ->
        StatusBarTimestamp(session, statusBar.currentEditor?.let { BackendFileEditorHost.getInstance(session).getId(it) })
      }
    },
    (dataContext.getData(SuggestionTimestamp.NAME.name) as? Suggestion)?.let { suggestion ->
      PortForwardingSessionUtils.sessionsMap.entries.firstOrNull { it.value == suggestion }?.let { SuggestionTimestamp(it.key) }
    },
  ))
}
