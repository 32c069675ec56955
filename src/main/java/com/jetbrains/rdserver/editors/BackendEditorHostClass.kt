package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RdCaretItem
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A client's mirror of one editor: it sends the editor's state through the session's patch engine. */
class EditorSynchronizer(val textControlId: TextControlId, val editor: Editor, private val session: ClientAppSession) {
  fun sendInitialCaretState() = session.getEngine().getCurrentChangeScope().pushChange(RdCaretItem(textControlId, editor.caretModel.offset))
}

/** The editors a client shows, by the text-control ids it knows them by. */
class BackendEditorHost(private val session: ClientAppSession) {
  private val synchronizers = ConcurrentHashMap<TextControlId, EditorSynchronizer>()
  private val lastEditorId = AtomicInteger()

  /** Shows [editor] of the document [documentId] to the client. */
  fun register(editor: Editor, documentId: RdDocumentId): TextControlId =
    TextControlId(documentId, lastEditorId.incrementAndGet()).also { synchronizers[it] = EditorSynchronizer(it, editor, session) }

  fun tryGetSynchronizer(textControlId: TextControlId): EditorSynchronizer? = synchronizers[textControlId]

  companion object {
    fun getInstance(session: ClientAppSession): BackendEditorHost = session.getService(BackendEditorHost::class.java)

    /** The id [session]'s client knows [editor] by, or null when it does not show it. */
    fun textControlIdForSession(editor: Editor, session: ClientAppSession): TextControlId? =
      getInstance(session).synchronizers.values.firstOrNull { it.editor === editor }?.textControlId
  }
}

/** The id the editor's client knows it by. */
fun Editor.getTextControlId(): TextControlId? =
  ClientSessionsManager.getAppSession(ClientEditorManager.getClientId(this) ?: ClientId.current)?.let { BackendEditorHost.textControlIdForSession(this, it) }
