package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.RdRichTextPart

/** The text as the client's rich text: one plain part. */
fun String.toRichAttributedText(): RdRichText = RdRichText(listOf(RdRichTextPart(this)))
