package com.jetbrains.rdserver.completion

import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rd.util.lifetime.Lifetime

internal class CustomLookupModelLambda {
  // The custom lookup model never provides a preview.
  suspend operator fun invoke(lifetime: Lifetime, offset: Int): RdIntentionPreviewInfo? {
    return null
  }
}
