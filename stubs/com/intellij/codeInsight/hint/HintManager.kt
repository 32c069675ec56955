// Stand-in for the host's hint manager: counts the times all hints were hidden.
package com.intellij.codeInsight.hint

import com.intellij.openapi.application.ApplicationManager

class HintManager {
  @Volatile
  var hideCount = 0
    private set

  fun hideAllHints() {
    hideCount++
  }

  companion object {
    @JvmStatic
    fun getInstance(): HintManager = ApplicationManager.getApplication().getService(HintManager::class.java)
  }
}
