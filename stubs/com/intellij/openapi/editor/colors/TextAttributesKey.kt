// Stand-in for the host's text-attributes key: one key per external name, each with its default attributes.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String, val defaultAttributes: TextAttributes?) {
  override fun toString() = externalName

  companion object {
    private val keys = ConcurrentHashMap<String, TextAttributesKey>()

    @JvmStatic
    fun createTextAttributesKey(externalName: String, defaultAttributes: TextAttributes? = null): TextAttributesKey =
      keys.computeIfAbsent(externalName) { TextAttributesKey(it, defaultAttributes) }

    /** The keys created so far. */
    @JvmStatic
    fun getAllKeys(): List<TextAttributesKey> = keys.values.sortedBy { it.externalName }
  }
}
