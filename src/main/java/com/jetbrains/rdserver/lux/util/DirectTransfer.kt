package com.jetbrains.rdserver.lux.util

import java.awt.Component
import javax.swing.JComponent

/** The client property of a component whose window the client sees mirrored. */
const val LUX_DIRECT_TRANSFER_KEY = "rdserver.lux.directTransfer"

/** Whether the component is in a window the client sees mirrored. */
val Component.isUnderDirectTransfer: Boolean
  get() = generateSequence(this) { it.parent }.any { (it as? JComponent)?.getClientProperty(LUX_DIRECT_TRANSFER_KEY) == true }
