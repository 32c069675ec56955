package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Window
import java.awt.image.BufferedImage

/**
 * A binding's drawing surface: the window paints into [backBuffer]; [flush] sends what was drawn since the last flush
 * to the client's panel.
 */
class LuxGraphicsAdapter(val connection: LuxHostConnection, private val window: Window, private val model: LxPanel) {
  var backBuffer = createBuffer()
    private set
  private var color: Color = Color.BLACK
  private var background: Color = Color.WHITE
  private var font: Font = Font(Font.DIALOG, Font.PLAIN, 12)
  private var drawOperations = 0
  private var disposed = false

  private fun createBuffer() = BufferedImage(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)

  /** A graphics of the back buffer in the current colour, background and font; each counts as a draw operation. */
  fun createGraphics(): Graphics2D {
    if (backBuffer.width != window.width.coerceAtLeast(1) || backBuffer.height != window.height.coerceAtLeast(1)) backBuffer = createBuffer()
    drawOperations++
    return backBuffer.createGraphics().also {
      it.color = color
      it.background = background
      it.font = font
    }
  }

  fun getFontMetrics(font: Font): FontMetrics = backBuffer.createGraphics().let { g -> g.getFontMetrics(font).also { g.dispose() } }

  fun setColor(c: Color) {
    color = c
  }

  fun setBackground(c: Color) {
    background = c
  }

  fun setFont(f: Font) {
    font = f
  }

  fun setGraphicsConfiguration(gc: GraphicsConfiguration) {
    backBuffer = BufferedImage(gc.bounds.width.coerceAtLeast(1), gc.bounds.height.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
  }

  /** Sends the back buffer to the client when something was drawn since the last flush. */
  fun flush() {
    if (disposed || drawOperations == 0) return
    model.frames.fire(backBuffer)
    drawOperations = 0
  }

  fun drawOperationsCollected() = drawOperations

  fun clear() {
    drawOperations = 0
  }

  fun dispose() {
    disposed = true
  }
}
