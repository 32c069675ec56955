// Stand-in for the host's editor and document, and the editors' owning clients.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import java.util.WeakHashMap

interface Document {
  val text: String
}

class CaretModel(var offset: Int = 0)

interface Editor {
  val document: Document
  val isDisposed: Boolean
  val caretModel: CaretModel
}

object ClientEditorManager {
  private val owners = WeakHashMap<Editor, ClientId>()

  fun assign(editor: Editor, clientId: ClientId) = synchronized(owners) { owners[editor] = clientId }

  @JvmStatic
  fun getClientId(editor: Editor): ClientId? = synchronized(owners) { owners[editor] }
}
