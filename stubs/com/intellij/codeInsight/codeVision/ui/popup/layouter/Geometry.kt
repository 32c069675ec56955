// Stand-in for the host's geometry helper.
package com.intellij.codeInsight.codeVision.ui.popup.layouter

import java.awt.Point
import java.awt.Rectangle

fun Rectangle.getCenter() = Point(x + width / 2, y + height / 2)
