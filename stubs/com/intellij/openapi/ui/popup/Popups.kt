// Stand-in for the host's popup API: popups and their listeners, balloons, the popup factory and dispatcher, show options.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.messages.Topic
import com.intellij.util.ui.PositionTracker
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JLayeredPane

interface JBPopup : Disposable {
  fun cancel()
  fun isDisposed(): Boolean
  fun isVisible(): Boolean
  fun addListener(listener: JBPopupListener)
  fun showInBestPositionFor(dataContext: DataContext)
  fun showInCenterOf(component: Component)
  fun showUnderneathOf(component: Component)
}

class LightweightWindowEvent @JvmOverloads constructor(val source: Any, val isOk: Boolean = false)

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

interface Balloon : Disposable {
  @Suppress("EnumEntryName")
  enum class Position { below, above, atLeft, atRight }

  fun show(target: RelativePoint?, preferredPosition: Position?)
  fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Position?)
  fun show(pane: JLayeredPane?)
  fun showInCenterOf(component: JComponent?)
  fun getPreferredSize(): Dimension
  fun setBounds(bounds: Rectangle?)
  fun addListener(listener: JBPopupListener)
  fun hide()
  fun hide(ok: Boolean)
  fun setAnimationEnabled(enabled: Boolean)
  fun wasFadedIn(): Boolean
  fun wasFadedOut(): Boolean
  fun isDisposed(): Boolean
  fun setTitle(title: String?)
  fun revalidate()
  fun revalidate(tracker: PositionTracker<Balloon>)
}

interface BalloonListener {
  fun balloonShown(balloon: Balloon)

  companion object {
    @JvmField
    val TOPIC = Topic("balloon shown", BalloonListener::class.java)
  }
}

class JBPopupFactory {
  /** Where a popup for the data context goes: under its context component. */
  fun guessBestPopupLocation(dataContext: DataContext): RelativePoint {
    // Always the context component's bottom-left corner, so a 30-pixel-high component gives point
    // (0, 30); the platform also weighs an editor's caret and selection in the context.
    val component = dataContext.getData("contextComponent") as Component
    return RelativePoint(component, Point(0, component.height))
  }

  companion object {
    @JvmStatic
    fun getInstance(): JBPopupFactory = ApplicationManager.getApplication().getService(JBPopupFactory::class.java)
  }
}

/** The popups on screen, last shown first. */
class StackingPopupDispatcher {
  val popups = java.util.concurrent.CopyOnWriteArrayList<JBPopup>()

  fun onPopupShown(popup: JBPopup) = popups.add(popup)
  fun onPopupHidden(popup: JBPopup) = popups.remove(popup)

  companion object {
    @JvmStatic
    fun getInstance(): StackingPopupDispatcher = ApplicationManager.getApplication().getService(StackingPopupDispatcher::class.java)
  }
}

enum class PopupAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

class PopupShowOptions(val owner: Component, val ownerAnchor: PopupAnchor?, val popupAnchor: PopupAnchor, val screenX: Int, val screenY: Int)

class PopupShowOptionsBuilder(private val owner: Component) {
  private var ownerAnchor: PopupAnchor? = null
  private var popupAnchor = PopupAnchor.TOP_LEFT
  private var screenPoint = Point()

  fun withOwnerAnchor(anchor: PopupAnchor) = apply { ownerAnchor = anchor }
  fun withPopupAnchor(anchor: PopupAnchor) = apply { popupAnchor = anchor }
  fun withScreenPoint(point: Point) = apply { screenPoint = point }
  fun build() = PopupShowOptions(owner, ownerAnchor, popupAnchor, screenPoint.x, screenPoint.y)
}
