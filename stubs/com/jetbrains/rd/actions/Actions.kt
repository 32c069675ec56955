// Stand-in for the protocol library's action helpers: ids for actions registered under none, and presentation models.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.PresentationModel
import java.util.WeakHashMap

/** A session's ids for actions that have no registered id. */
class DynamicActionsIdHolder {
  private val ids = WeakHashMap<AnAction, String>()

  fun getOrCreateId(action: AnAction): String = synchronized(ids) { ids.getOrPut(action) { "dynamic-${ids.size + 1}" } }
}

@Suppress("UNUSED_PARAMETER")
fun Presentation.toModel(action: AnAction, session: ClientAppSession) = PresentationModel(text, isEnabled, isVisible)
