// Stand-in for the protocol library's margin builder.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeMargin

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int) = BeMargin(left, top, right, bottom)
}

object BeControlSizes {
  val defaultSize: com.jetbrains.ide.model.uiautomation.BeControlSize = com.jetbrains.ide.model.uiautomation.BeControlSizeDefault
}
