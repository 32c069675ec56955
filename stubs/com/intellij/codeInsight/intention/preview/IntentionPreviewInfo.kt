// Stand-in for the host's intention previews: none, a diff to compute, HTML, or a custom diff.
package com.intellij.codeInsight.intention.preview

sealed interface IntentionPreviewInfo {
  object EMPTY : IntentionPreviewInfo
  object FALLBACK_DIFF : IntentionPreviewInfo
  class Html(val content: String) : IntentionPreviewInfo
  class CustomDiff(val fileName: String?, val originalText: String, val modifiedText: String) : IntentionPreviewInfo
}
