package com.jetbrains.rdserver.lux.util

import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Component
import java.awt.Window

/** Whether the component is in a window the client sees mirrored: one that an adapter of [LuxHostService] mirrors. */
val Component.isUnderDirectTransfer: Boolean
  get() = generateSequence(this) { it.parent }.firstOrNull { it is Window }?.let { LuxHostService.getInstance().getAdapter(it as Window) } != null
