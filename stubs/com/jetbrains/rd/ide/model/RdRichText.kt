// Stand-in for the protocol's rich text model: text parts with an optional color.
package com.jetbrains.rd.ide.model

data class RdRichTextPart(val text: String, val foreground: java.awt.Color? = null)

data class RdRichText(val parts: List<RdRichTextPart>) {
  override fun toString() = parts.joinToString("") { it.text }
}

data class IconModel(val width: Int, val height: Int, val description: String)
