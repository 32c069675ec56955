package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The documents a client mirrors, each synchronized through the session's patch engine. */
class BackendDocumentHost(private val session: ClientAppSession) {
  internal val synchronizers = ConcurrentHashMap<RdDocumentId, DocumentSynchronizer>()
  private val lastId = AtomicInteger()

  fun register(document: Document): RdDocumentId =
    RdDocumentId(lastId.incrementAndGet()).also { synchronizers[it] = PatchEngineDocumentSynchronizer(it, document, session.getEngine()) }

  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost = session.getService(BackendDocumentHost::class.java)
  }
}

/** The synchronizer of the document the client knows by this id, or null. */
fun RdDocumentId.toSynchronizerOrNull(session: ClientAppSession): DocumentSynchronizer? = BackendDocumentHost.getInstance(session).synchronizers[this]
