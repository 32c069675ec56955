// Stand-in for the host's range highlighter: an offset range that holds user data.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolderBase

class RangeHighlighter(val startOffset: Int, val endOffset: Int) : UserDataHolderBase()
