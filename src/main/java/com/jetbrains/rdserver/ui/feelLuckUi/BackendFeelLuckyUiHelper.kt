package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession

/** Marks the UI a backend operation shows, so that the client can tell what it belongs to. */
interface FeelLuckyUiMarker

/** The UI of the backend's own controls. */
class BeControlsFeelLuckyUiMarker : FeelLuckyUiMarker

/** A client session's current UI-interaction marker, set while an operation that may show UI runs. */
class BackendFeelLuckyUiHelper {
  @Volatile
  var componentPopupsAllowed = false
    private set

  /** Runs [block] letting popups of components show as they are. */
  fun <T> allowComponentPopup(block: () -> T): T {
    val previous = componentPopupsAllowed
    componentPopupsAllowed = true
    try {
      return block()
    }
    finally {
      componentPopupsAllowed = previous
    }
  }

  /** Runs [block] under [marker] unless another marker is set already. */
  fun <T> tryExecuteWithUiInteractionMarker(marker: FeelLuckyUiMarker, block: () -> T): T =
    if (currentMarker != null) block() else executeWithUiInteractionMarker(marker, block)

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
