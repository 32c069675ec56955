package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterPropertiesModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

/** How highlighters are described to clients. */
object BackendHighlighterRegistrationsHost {
  /** The layer of highlighters a client draws over syntax. */
  const val ADDITIONAL_SYNTAX_LAYER = 3000

  /** The properties of a highlighter with [key]'s attributes in the global scheme. */
  fun createDefaultProperties(key: TextAttributesKey): HighlighterPropertiesModel {
    val attributes = EditorColorsManager.getInstance().globalScheme.getAttributes(key)
    return HighlighterPropertiesModel(ADDITIONAL_SYNTAX_LAYER, attributes?.foregroundColor?.rgb, attributes?.backgroundColor?.rgb, attributes?.fontType ?: 0)
  }
}

fun TextAttributesKey.toModel() = TextAttributesKeyModel(externalName)
