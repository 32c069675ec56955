/*
 * Tests a client's tool window built by exampleToolWindow against its model, and how
 * BackendToolWindowModeProvider picks an extraction mode for a window id and a session. The first
 * test logs factory calls to show that init runs once and that content is created only when
 * contentManager is first read. It then moves the window through show, activate, hide and a change
 * made on the model side, and checks that removal disposes the window so later calls no longer
 * reach the model. The second test registers an extractor and a view-model factory, sets a
 * registry value, and checks which source wins. end() terminates the shared lifetime and resets
 * the registry value.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.util.lifetime.Lifetime
import example.ExampleToolWindowFactory
import example.exampleToolWindow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import javax.swing.ImageIcon

class ToolWindowTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val project = Project("p")

  @AfterEach
  fun end() {
    lifetime.terminate()
    Registry.setValue("", null)
  }

  private fun session(kind: ClientKind, id: String) = ClientProjectSession(project, ClientAppSession(lifetime, kind, ClientId(id)))

  @Test
  fun `a client's tool window inits once, creates its content on use and follows its model and manager`() {
    val log = ArrayList<String>()
    // Entries that contain "manage" are dropped when the log is compared, so only init and content
    // creation are counted.
    val (window, model) = exampleToolWindow(session(ClientKind.GUEST, "guest"), ExampleToolWindowFactory { log += it }, lifetime)
    window.init()
    // The second init adds no log entry.
    window.init()
    // Nothing is created until contentManager is read; contentManagerIfCreated only reports what
    // already exists.
    assertNull(window.contentManagerIfCreated)
    assertEquals(listOf("Greeting"), window.contentManager.contents.map { it.displayName })
    // Reading contentManager again does not create content twice, so the log still holds exactly
    // two entries.
    window.contentManager
    assertEquals(listOf("factory: init Example", "factory: create content of Example"), log.filter { "manage" !in it })
    assertEquals("Greeting", window.title)

    assertFalse(window.isVisible)
    window.show(null)
    // show moves the model to Shown, and the window is visible but not active.
    assertEquals(BeToolWindowState.Shown, model.state.value)
    assertTrue(window.isVisible && !window.isActive)
    window.activate(null, true, false)
    assertTrue(window.isActive)
    window.hide(null)
    assertFalse(window.isVisible || window.isActive)
    // A state set on the model side reaches the window, so the sync works in both directions.
    model.state.set(BeToolWindowState.Active)
    assertTrue(window.isActive)

    assertNull(window.getIconModel())
    // The icon model takes the icon's description.
    window.setIcon(ImageIcon(BufferedImage(13, 13, BufferedImage.TYPE_INT_ARGB), "icon"))
    assertEquals("icon", window.getIconModel()!!.description)

    window.remove()
    assertTrue(window.isDisposed)
    // Once removed, the window no longer drives the model, which stays Active.
    window.show(null)
    assertEquals(BeToolWindowState.Active, model.state.value)
  }

  @Test
  fun `a registry-forced mode decides, then extractors and factories, then the session's kind`() {
    // Entries are id=mode pairs separated by semicolons. An unknown mode name and an entry without
    // a pair do not stop the other entries from being used.
    Registry.setValue("", "Forced=MIRROR;Bad=NOT_A_MODE;no pair")
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = ToolWindowExtractorMode.FALLBACK
      override fun isApplicable(toolWindowId: String, project: Project) = toolWindowId == "Extracted"
    })
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("ViewModel", object : ViewModelToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
    }))
    val controller = session(ClientKind.CONTROLLER, "controller")
    val guest = session(ClientKind.GUEST, "guest")
    fun mode(id: String?, session: ClientProjectSession) = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
    // A null id gives DISABLE before any other source is consulted.
    assertEquals(ToolWindowExtractorMode.DISABLE, mode(null, guest))
    assertEquals(ToolWindowExtractorMode.MIRROR, mode("Forced", guest))
    // A matching extractor supplies its own mode; a window whose factory is a
    // ViewModelToolWindowFactory gets PER_CLIENT.
    assertEquals(ToolWindowExtractorMode.FALLBACK, mode("Extracted", guest))
    assertEquals(ToolWindowExtractorMode.PER_CLIENT, mode("ViewModel", controller))
    // the named windows of the default modes are hidden strings: every other window takes the session's default
    assertEquals(ToolWindowExtractorMode.PROJECTOR_STEALING, mode("Bad", controller))
    // The default depends on the session's kind: PROJECTOR_STEALING for a controller, UNSUPPORTED
    // for a guest.
    assertEquals(ToolWindowExtractorMode.UNSUPPORTED, mode("Bad", guest))
    assertFalse(BackendToolWindowModeProvider.isSafeToolWindow("Terminal"))
    assertEquals("", BackendToolWindowModeProvider.getSupportedToolWindowsList())
  }
}
