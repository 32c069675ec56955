// Stand-in for the protocol library's document synchronizer: it sends a document's text through the patch engine.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentTextItem
import com.jetbrains.rd.ide.requests.PatchEngine

open class DocumentSynchronizer(val id: RdDocumentId, val document: Document)

class PatchEngineDocumentSynchronizer(id: RdDocumentId, document: Document, private val engine: PatchEngine) : DocumentSynchronizer(id, document) {
  fun sendInitialTextChange() = engine.getCurrentChangeScope().pushChange(RdDocumentTextItem(id, document.text))
}
