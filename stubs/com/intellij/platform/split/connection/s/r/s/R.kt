// Stand-in for the host's connection layer: what reading a connection returns.
package com.intellij.platform.split.connection.s.r.s

data class R(val text: String)
