// Stand-in for the host's color schemes: the global scheme gives each key its default attributes unless set otherwise.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

class EditorColorsScheme {
  private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()

  /**
   * Only the key's own default is used when nothing is set here, since these keys have no fallback
   * key; the platform's scheme also inherits from a key's fallback.
   */
  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key] ?: key.defaultAttributes

  fun setAttributes(key: TextAttributesKey, value: TextAttributes) {
    attributes[key] = value
  }
}

class EditorColorsManager {
  val globalScheme = EditorColorsScheme()

  companion object {
    @JvmStatic
    fun getInstance(): EditorColorsManager = ApplicationManager.getApplication().getService(EditorColorsManager::class.java)
  }
}

object CodeInsightColors {
  @JvmField
  val HYPERLINK_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("HYPERLINK_ATTRIBUTES", TextAttributes(foregroundColor = Color.BLUE))
  @JvmField
  val FOLLOWED_HYPERLINK_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES", TextAttributes(foregroundColor = Color.MAGENTA))
}
