/*
 * Implements an AWT frame and dialog peer with no native window behind it. The window's bounds and
 * frame state are kept in fields here. Painting, graphics, images, fonts, colours, focus, cursor,
 * visibility and disposal are handed to the component adapter, and flipping the back buffer calls
 * the adapter's flush. install must run before the window has a peer: it sets this peer through
 * AWTAccessor and then calls addNotify, so the window becomes displayable on it. Calls with
 * nothing to mirror, such as z-order, title, shape or opacity, do nothing.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import sun.awt.AWTAccessor
import sun.java2d.pipe.Region
import java.awt.AWTEvent
import java.awt.AWTException
import java.awt.BufferCapabilities
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Font
import java.awt.Frame
import java.awt.Graphics
import java.awt.GraphicsConfiguration
import java.awt.ImageCapabilities
import java.awt.Insets
import java.awt.MenuBar
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.FocusEvent
import java.awt.event.PaintEvent
import java.awt.peer.ComponentPeer
import java.awt.peer.ContainerPeer
import java.awt.peer.DialogPeer
import java.awt.peer.FramePeer

/**
 * The peer of a window the client sees mirrored: no native window stands behind it. It keeps the window's bounds and
 * state; painting, graphics, cursor, focus and visibility go through the [adapter].
 */
class LuxWindowPeer(private val adapter: LuxComponentAdapter) : FramePeer, DialogPeer {
  /**
   * Written only by setBounds and setBoundsPrivate; getBoundsPrivate hands out a copy, so callers
   * cannot change the stored rectangle.
   */
  private val bounds = Rectangle()
  /**
   * Starts as Frame.NORMAL; setState only stores the value, so iconified or maximized states have
   * no effect beyond what getState reports.
   */
  private var state = Frame.NORMAL

  override fun updateCursorImmediately() = adapter.updateCursor()
  override fun setVisible(v: Boolean) = adapter.setVisible(v)
  /**
   * Only records the rectangle; the op flags that say which parts changed are ignored, so the full
   * rectangle is stored on every call.
   */
  override fun setBounds(x: Int, y: Int, width: Int, height: Int, op: Int) = bounds.setBounds(x, y, width, height)
  override fun getLocationOnScreen() = adapter.getLocationOnScreen()
  override fun getPreferredSize() = adapter.getMinimumSize()
  override fun getMinimumSize() = adapter.getMinimumSize()
  override fun getColorModel() = adapter.getColorModel()
  override fun getGraphics(): Graphics = adapter.getGraphics()
  override fun getFontMetrics(font: Font) = adapter.getFontMetrics(font)
  override fun getGraphicsConfiguration(): GraphicsConfiguration = adapter.getGraphicsConfiguration()
  override fun updateGraphicsData(gc: GraphicsConfiguration) = adapter.setGraphicsConfiguration(gc)
  override fun setForeground(c: Color) = adapter.setForeground(c)
  override fun setBackground(c: Color) = adapter.setBackground(c)
  override fun setFont(f: Font) = adapter.setFont(f)
  override fun paint(g: Graphics) = adapter.paint(g)
  override fun print(g: Graphics) = adapter.print(g)
  override fun requestFocus(lightweightChild: Component, temporary: Boolean, focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause) =
    adapter.requestFocus(lightweightChild, temporary, focusedWindowChangeAllowed, time, cause)
  /**
   * Created from the adapter's graphics configuration rather than from a screen device.
   */
  override fun createImage(width: Int, height: Int) = adapter.getGraphicsConfiguration().createCompatibleImage(width, height)
  /**
   * ImageCapabilities(false) asks for images that need not be accelerated.
   */
  override fun createVolatileImage(width: Int, height: Int) =
    adapter.getGraphicsConfiguration().createCompatibleVolatileImage(width, height, ImageCapabilities(false))
  override fun getBackBuffer() = adapter.getImageProxy()
  /**
   * Ignores the flip rectangle and flip action; what reaches the client is left to the adapter's
   * flush.
   */
  override fun flip(x1: Int, y1: Int, x2: Int, y2: Int, flipAction: BufferCapabilities.FlipContents) = adapter.flush()
  /**
   * Refuses to create native flip buffers, since no native surface exists; getBackBuffer and flip
   * still reach the adapter.
   */
  override fun createBuffers(numBuffers: Int, caps: BufferCapabilities) = throw AWTException("a mirrored window paints into its adapter's back buffer")
  override fun dispose() = adapter.dispose()
  override fun beginLayout() = adapter.notifyLayoutStarts()
  override fun endLayout() = adapter.notifyLayoutFinish()
  /**
   * Zero insets, since there are no native decorations, so the content starts at the window's own
   * origin.
   */
  override fun getInsets() = Insets(0, 0, 0, 0)
  override fun setState(state: Int) {
    this.state = state
  }
  override fun getState() = state
  override fun setBoundsPrivate(x: Int, y: Int, width: Int, height: Int) = bounds.setBounds(x, y, width, height)
  override fun getBoundsPrivate() = Rectangle(bounds)

  override fun isObscured() = false
  override fun canDetermineObscurity() = false
  override fun setEnabled(e: Boolean) {}
  override fun handleEvent(e: AWTEvent) {}
  override fun coalescePaintEvent(e: PaintEvent) {}
  override fun isFocusable() = true
  override fun handlesWheelScrolling() = false
  override fun destroyBuffers() {}
  override fun reparent(newContainer: ContainerPeer) {}
  override fun isReparentSupported() = false
  override fun layout() {}
  override fun applyShape(shape: Region?) {}
  override fun setZOrder(above: ComponentPeer?) {}
  override fun beginValidate() {}
  override fun endValidate() {}
  override fun toFront() {}
  override fun toBack() {}
  override fun updateAlwaysOnTopState() {}
  override fun updateFocusableWindowState() {}
  override fun setModalBlocked(blocker: Dialog, blocked: Boolean) {}
  override fun updateMinimumSize() {}
  override fun updateIconImages() {}
  override fun setOpacity(opacity: Float) {}
  override fun setOpaque(isOpaque: Boolean) {}
  override fun updateWindow() {}
  override fun repositionSecurityWarning() {}
  override fun setTitle(title: String?) {}
  override fun setMenuBar(mb: MenuBar?) {}
  override fun setResizable(resizeable: Boolean) {}
  override fun setMaximizedBounds(bounds: Rectangle?) {}
  override fun emulateActivation(activate: Boolean) {}
  override fun blockWindows(windows: List<Window>) {}

  companion object {
    /** Gives [adapter]'s window this peer, unless the window is displayable already, and makes it displayable. */
    fun install(adapter: LuxComponentAdapter) {
      val accessor = AWTAccessor.getComponentAccessor()
      // A window that already has a peer, whether native or a LuxWindowPeer, is left alone, so
      // install can run more than once on the same window.
      if (accessor.getPeer<ComponentPeer>(adapter.window) != null) return
      accessor.setPeer(adapter.window, LuxWindowPeer(adapter))
      // Runs after setPeer, so addNotify finds this peer in place and makes the window and its
      // children displayable on it.
      adapter.window.addNotify()
    }
  }
}
