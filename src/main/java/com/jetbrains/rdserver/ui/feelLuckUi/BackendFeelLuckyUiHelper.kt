package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession

/** Marks the UI a backend operation shows, so that the client can tell what it belongs to. */
interface FeelLuckyUiMarker

/** A client session's current UI-interaction marker, set while an operation that may show UI runs. */
class BackendFeelLuckyUiHelper {
  @Volatile
  var currentMarker: FeelLuckyUiMarker? = null
    private set

  fun <T> executeWithUiInteractionMarker(marker: FeelLuckyUiMarker, block: () -> T): T {
    val previous = currentMarker
    currentMarker = marker
    try {
      return block()
    }
    finally {
      currentMarker = previous
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.getService(BackendFeelLuckyUiHelper::class.java)
  }
}
