package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.awt.peer.LuxWindowPeer
import java.awt.Window

/** Mirrors a window of the host to the client's panel [model]; a window not yet displayed lives through the mirrored window's peer. */
class LuxWindowAdapter(lifetime: Lifetime, model: LxPanel, window: Window) : LuxComponentAdapter(lifetime, model, window) {
  init {
    LuxWindowPeer.install(this)
  }
}
