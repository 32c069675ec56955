// Stand-in for the host's remote-UI marks on components: client properties the host sets.
package com.intellij.ui

import javax.swing.JComponent

object RemoteTransferUIManager {
  const val FORBID_BE_CONTROLIZATION = "remote.forbidBeControlization"
  const val WELL_BE_CONTROLIZABLE = "remote.wellBeControlizable"
  const val PAINTED_QUICKLY = "remote.paintedQuickly"

  @JvmStatic
  fun isBeControlizationForbiddenInLux(target: Any): Boolean =
    ((target as? com.intellij.openapi.editor.Editor)?.contentComponent ?: target as? JComponent)?.getClientProperty(FORBID_BE_CONTROLIZATION) == true

  @JvmStatic
  fun isWellBeControlizable(component: JComponent) = component.getClientProperty(WELL_BE_CONTROLIZABLE) == true

  @JvmStatic
  fun isPaintedQuickly(component: JComponent) = component.getClientProperty(PAINTED_QUICKLY) == true
}
