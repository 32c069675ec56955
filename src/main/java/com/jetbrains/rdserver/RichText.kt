package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.RdRichTextPart
import java.awt.Color

/** The text as the client's rich text: one plain part. */
fun String.toRichAttributedText(): RdRichText = RdRichText(listOf(RdRichTextPart(this)))

/** The text as the client's rich text in [foreground], or in its default color. */
fun String.toRichText(foreground: Color?): RdRichText = RdRichText(listOf(RdRichTextPart(this, foreground)))
