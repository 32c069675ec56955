// Stand-in for the protocol library's event-thread scheduler.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler
import java.awt.EventQueue

object EdtScheduler : IScheduler {
  override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
}
