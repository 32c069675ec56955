// Stand-in for the host's popup factory: the editor's anchor for popups.
package com.intellij.ui.popup

import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.Key

object PopupFactoryImpl {
  @JvmField
  val ANCHOR_POPUP_POSITION = Key.create<VisualPosition>("popup.anchor.position")
}
