package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.rd.ide.model.RdFileEditorId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The file editors a client has open in a project, by the ids the client knows them by. */
class BackendFileEditorHost {
  private val editors = ConcurrentHashMap<RdFileEditorId, FileEditor>()
  private val lastId = AtomicInteger()

  fun register(editor: FileEditor): RdFileEditorId = RdFileEditorId(lastId.incrementAndGet()).also { editors[it] = editor }

  fun getEditor(id: RdFileEditorId): FileEditor? = editors[id]

  fun getId(editor: FileEditor): RdFileEditorId? = editors.entries.firstOrNull { it.value == editor }?.key

  companion object {
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = session.getService(BackendFileEditorHost::class.java)
  }
}
