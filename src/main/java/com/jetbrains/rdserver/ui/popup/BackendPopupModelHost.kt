package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.PopupAnchor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableMap
import java.awt.Window
import javax.swing.JWindow

/** The popups and balloons a client shows, by id. */
class PopupUiModel {
  val activePopups = ViewableMap<Int, BeAbstractPopup>()
  val beBalloons = ViewableMap<Int, BeBalloon>()
}

/** A client session's popup models; disposed with the session. */
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  val uiModel = PopupUiModel()

  init {
    session.lifetime.onTermination { Disposer.dispose(this) }
  }

  override fun dispose() {}

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.getService(BackendPopupModelHost::class.java)
  }
}

/** The backend's window of a popup the client shows. */
class BackendPopupWindow(owner: Window?) : JWindow(owner)

/** Told when a popup that reflects a host popup was shown. */
interface BackendBePopupReflectionHandler {
  fun reflectedPopupWasShown(popup: BackendBeAbstractPopup, model: BeAbstractPopup)
}

fun PopupAnchor.toBeComponentAnchor(): BeComponentAnchor = BeComponentAnchor.valueOf(name)

/** Runs [action] when the entry under [key] is removed while [lifetime] lives (in [modality]). */
fun ViewableMap<Int, BeAbstractPopup>.adviseRemoveItem(lifetime: Lifetime, key: Int, modality: ModalityState, action: () -> Unit) =
  adviseAddRemove(lifetime) { op, removedKey, _ -> if (op == AddRemove.Remove && removedKey == key) action() }

/** Whether a chooser's namer is kept from the client's filtering (registry key "rdserver.popup.filtering.skipNamer"). */
fun BackendBeAbstractPopup.Companion.skipFilteringNamer(): Boolean = Registry.`is`("rdserver.popup.filtering.skipNamer")

/** Whether choosers become backend popups: they do, unless switched off (registry key "rdserver.popup.backend.off"). */
fun BackendBeAbstractPopup.Companion.useBackendPopup(): Boolean = !Registry.`is`("rdserver.popup.backend.off")
