/*
 * Builds a completion preview for an offset by passing the stored session, editor and lookup to
 * getCustomPreview, then converting the result to its Rd form.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.intentions.toRd

internal class BindLookupModelLambda(
  private val session: ClientProjectSession,
  private val editor: Editor,
  private val lookup: LookupImpl
) {
  suspend operator fun invoke(lifetime: Lifetime, offset: Int): RdIntentionPreviewInfo? {
    val info = getCustomPreview(lifetime, session, editor, lookup, offset)

    // When getCustomPreview yields null, null is returned unconverted.
    return info?.toRd()
  }
}
