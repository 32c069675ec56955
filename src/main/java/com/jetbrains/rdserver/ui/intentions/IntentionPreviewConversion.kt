package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo

/** The preview as the client shows it; null for a preview that has nothing to show or that the client cannot compute. */
fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  IntentionPreviewInfo.EMPTY, IntentionPreviewInfo.FALLBACK_DIFF -> null
  is IntentionPreviewInfo.Html -> RdIntentionPreviewHtml(content)
  is IntentionPreviewInfo.CustomDiff -> RdIntentionPreviewDiff(fileName, originalText, modifiedText)
}
