package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

/** A completion item's object that can show what inserting it at an offset of the editor would change. */
interface CustomPreviewProvider {
  suspend fun getPreview(editor: Editor, offset: Int): IntentionPreviewInfo
}

/** The preview of the lookup's selected item at [offset]; null when the item has none or the request is over. */
suspend fun getCustomPreview(lifetime: Lifetime, session: ClientProjectSession, editor: Editor, lookup: LookupImpl, offset: Int): IntentionPreviewInfo? {
  val provider = lookup.currentItem?.getObject() as? CustomPreviewProvider ?: return null
  return provider.getPreview(editor, offset).takeUnless { lifetime.isNotAlive }
}
