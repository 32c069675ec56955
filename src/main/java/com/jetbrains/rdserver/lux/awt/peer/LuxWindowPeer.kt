@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.peer.ComponentPeer

/** The peer a mirrored window gets from the lux toolkit: its cursor is the one the adapter sends to the client. */
abstract class LuxWindowPeer(private val adapter: LuxComponentAdapter) : ComponentPeer {
  override fun updateCursorImmediately() = adapter.updateCursor()
}
