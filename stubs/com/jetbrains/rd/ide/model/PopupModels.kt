// Stand-in for the protocol's popup and balloon models: position contexts, anchors, and the models the client shows.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.OptProperty
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class BeComponentAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }
enum class BePopupPosition { Below, Above, AtLeft, AtRight }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)
data class BePopupRelativePoint(val elementId: UIElementId, val componentAnchor: BeComponentAnchor, val popupAnchor: BeComponentAnchor)

sealed class BePopupPositionContext
data class BePopupPositionScreenPointContext(val x: Int, val y: Int, val position: BePopupPosition? = null) : BePopupPositionContext()
data class BePopupPositionComponentContext(val point: BePopupRelativePoint) : BePopupPositionContext()
data class BePopupPositionActiveWindowContext(val projectId: RdProjectId?) : BePopupPositionContext()
class BePopupPositionDataContextContext : BePopupPositionContext() {
  override fun toString() = "BePopupPositionDataContextContext"
}
class BePopupPositionFocusContext : BePopupPositionContext() {
  override fun toString() = "BePopupPositionFocusContext"
}
data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePopupPosition? = null) : BePopupPositionContext()
data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val position: BePopupPosition? = null) : BePopupPositionContext()
data class BePopupPositionEditorGutterContext(val lineNumber: Int, val textControlId: TextControlId, val position: BePopupPosition? = null) : BePopupPositionContext()

/** A popup as the client shows it; the client sets [result] and is bound while it shows it. */
class BeAbstractPopup(val content: BeControl, val context: BePopupPositionContext?, val title: String?, val isModal: Boolean) {
  /**
   * result, dataId and the signals below are local rd reactive types here. Setting them reaches
   * only listeners in this process, not the client over a bound protocol.
   */
  val result = Property<DialogResult?>(null)
  val dataId = OptProperty<Int>()
  @Volatile
  var isBound = true
  val loaded = Signal<Unit>()
  val resize = Signal<BeControlSize>()
}

data class BeBalloonSettings(val title: String?)

class BeBalloon(val control: BeControl, val settings: BeBalloonSettings) {
  val context = Property<BePopupPositionContext?>(null)
  val hideWithResult = Signal<Boolean>()
  val updateLayout = Signal<Unit>()
}
