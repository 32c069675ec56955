// Stand-in for the protocol's tool-window model: data with reactive fields.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

/**
 * These properties are local here, not synced through a protocol.
 */
enum class BeToolWindowState { Hidden, Shown, Active }

enum class BeToolWindowPosition { Left, Right, Bottom, Top }

class BeTextModel(text: String) {
  val text = Property(text)
}

class BeToolWindow(val position: BeToolWindowPosition, val canCloseContents: Boolean, val sideTool: Boolean, title: String) {
  val title = BeTextModel(title)
  val state = Property<BeToolWindowState?>(null)
}
