/*
 * Describes the client's screen as an AWT graphics configuration: bounds at the origin with the
 * given width and height, the default RGB colour model, and a default transform that scales both
 * axes by scale; equality and hashing use all three values.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel

/** The client's screen as the mirrored window draws for it: its size and scale. */
class LuxGraphicsConfiguration(val width: Int, val height: Int, val scale: Double) : GraphicsConfiguration() {
  override fun getDevice(): GraphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
  override fun getColorModel(): ColorModel = ColorModel.getRGBdefault()
  override fun getColorModel(transparency: Int): ColorModel = ColorModel.getRGBdefault()
  /**
   * With scale 2.0, a user-space point (10, 5) maps to device point (20, 10).
   */
  override fun getDefaultTransform(): AffineTransform = AffineTransform.getScaleInstance(scale, scale)
  override fun getNormalizingTransform(): AffineTransform = AffineTransform()
  override fun getBounds() = Rectangle(0, 0, width, height)

  override fun equals(other: Any?) = other is LuxGraphicsConfiguration && other.width == width && other.height == height && other.scale == scale
  override fun hashCode() = (width * 31 + height) * 31 + scale.hashCode()
  override fun toString() = "LuxGraphicsConfiguration(${width}x$height, scale $scale)"
}
