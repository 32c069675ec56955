// Stand-in for the protocol's preview models: plain data holders.
package com.jetbrains.ide.model.popups

sealed class RdIntentionPreviewInfo

data class RdIntentionPreviewHtml(val html: String) : RdIntentionPreviewInfo()

data class RdIntentionPreviewDiff(val fileName: String?, val originalText: String, val modifiedText: String) : RdIntentionPreviewInfo()
