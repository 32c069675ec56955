package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Window

/** Mirrors a window of the host to the client's panel [model]. */
class LuxWindowAdapter(lifetime: Lifetime, model: LxPanel, window: Window) : LuxComponentAdapter(lifetime, model, window)
