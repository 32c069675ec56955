/*
 * Keeps each client's tool windows and their models, keyed by client id and window id, next to the
 * host's own windows, which are keyed by id alone. Show, hide, activate and unregister look up the
 * current client's model and change its state; for a window the current client does not have, they
 * do nothing.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's tool-window manager on the backend: each client's tool windows, kept by client id, shown, hidden and
 * activated through the client's models. Calls act for the current client.
 */
class BackendServerToolWindowManager(private val project: Project) : ToolWindowManagerImpl() {
  private class Registered(val window: BackendToolWindow, val model: BeToolWindow)

  /**
   * With the client id in the key, two clients may each have a window with the same id.
   */
  private val windows = ConcurrentHashMap<Pair<ClientId, String>, Registered>()
  private val hostWindows = ConcurrentHashMap<String, ToolWindow>()

  fun registerToolWindow(window: BackendToolWindow, model: BeToolWindow) {
    windows[window.session.clientId to window.id] = Registered(window, model)
  }

  /** The backend's own tool window with [id], whose settings the clients' copies follow. */
  fun registerHostToolWindow(window: ToolWindow) {
    hostWindows[window.id] = window
  }

  private fun model(id: String) = windows[ClientId.current to id]?.model

  /**
   * A null id is never active.
   */
  override fun isActiveToolWindow(id: String?): Boolean = id != null && model(id)?.state?.value == BeToolWindowState.Active

  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    val model = model(id) ?: return
    // Demotes the current client's other active windows to Shown, so that client has one active
    // window after this call. For example, with A active, activating B makes A Shown and B Active.
    windows.filterKeys { it.first == ClientId.current }.values.forEach {
      if (it.model.state.value == BeToolWindowState.Active) it.model.state.set(BeToolWindowState.Shown)
    }
    model.state.set(BeToolWindowState.Active)
    // Runs after the state change, and only when the window is found.
    runnable?.run()
  }

  override fun showToolWindow(id: String) {
    val model = model(id) ?: return
    // An active window stays active rather than dropping to Shown.
    if (model.state.value != BeToolWindowState.Active) model.state.set(BeToolWindowState.Shown)
  }

  override fun hideToolWindow(id: String, hideSide: Boolean) {
    model(id)?.state?.set(BeToolWindowState.Hidden)
  }

  override fun unregisterToolWindow(id: String) {
    // Disposes the removed window; an id that is not registered does nothing.
    windows.remove(ClientId.current to id)?.let { com.intellij.openapi.util.Disposer.dispose(it.window.disposable) }
  }

  override fun getHostToolWindow(id: String): ToolWindow? = hostWindows[id]
}
