// Stand-in for the protocol library's post-data helper: the bytes of all elements, or null when there are none.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

fun CefPostData?.asByteArray(): ByteArray? =
  this?.elements?.takeIf { it.isNotEmpty() }?.fold(ByteArray(0)) { bytes, element -> bytes + element.bytes }
