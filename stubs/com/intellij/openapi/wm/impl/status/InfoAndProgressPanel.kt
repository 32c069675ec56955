// Stand-in for the host's status-bar panel: the marker of balloons that are never shown.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  @JvmField
  val FAKE_BALLOON = Any()
}
