/*
 * Converts the protocol's configuration model into a LuxGraphicsConfiguration with the same width,
 * height and scale.
 */
package com.jetbrains.rdserver.lux.util

import com.jetbrains.rd.ide.model.LxGraphicsConfigurationModel
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration

fun LxGraphicsConfigurationModel.fromModel() = LuxGraphicsConfiguration(width, height, scale)
