package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.awt.Dimension

object BeBackendContextProvider {
  /** Where a popup of [size] at [point] goes for [session]'s client: in an editor it shows, or at the point on the screen. */
  fun getPointContext(session: ClientAppSession, point: RelativePoint, size: Dimension? = null, position: BePopupPosition? = null): BePopupPositionContext? {
    val editor = (point.originalComponent as? EditorComponentImpl)?.editor
    val textControlId = editor?.let { BackendEditorHost.textControlIdForSession(it, session) }
    if (textControlId != null) return BePopupPositionEditorContext(textControlId, position)
    return point.screenPoint.let { BePopupPositionScreenPointContext(it.x, it.y, position) }
  }
}
