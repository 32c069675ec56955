// Stand-in for the host's text attributes: colors and font type, equal by value.
package com.intellij.openapi.editor.markup

import java.awt.Color

data class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null, val effectColor: Color? = null, val fontType: Int = 0)
