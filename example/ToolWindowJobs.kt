/*
 * Sets up a client's tool window on the backend, records how it behaves, and asks the mode
 * provider which mode it picks for various ids. exampleToolWindow reuses the project's
 * BackendServerToolWindowManager, or creates one and registers it as the ToolWindowManager
 * service. It then builds a BackendToolWindow with its BeToolWindow model and registers both.
 * toolWindowJob walks that window from init to removal, printing window and model state after each
 * step, while ExampleToolWindowFactory logs every call it receives. toolWindowModeJob registers
 * extensions, then queries the mode for a controller and for a guest.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindow
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.JLabel

/** A factory that reports what the tool window asks of it and fills it with one label. */
class ExampleToolWindowFactory(private val log: (String) -> Unit = ::println) : ToolWindowFactory {
  /**
   * Each callback only logs, so the output shows which of init, manage and content creation the
   * window calls and how often.
   */
  override fun init(toolWindow: ToolWindow) = log("factory: init ${toolWindow.id}")
  override suspend fun manage(toolWindow: ToolWindow, toolWindowManager: com.intellij.openapi.wm.ToolWindowManager) = log("factory: manage ${toolWindow.id}")
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    log("factory: create content of ${toolWindow.id}")
    // Exactly one content is added per call, which toolWindowJob relies on to check that content
    // is created once.
    toolWindow.contentManager.addContent(Content(JLabel("Hello"), "Greeting"))
  }
}

/** A client's tool window "Example" backed by [factory], registered with the project's manager. */
fun exampleToolWindow(session: ClientProjectSession, factory: ToolWindowFactory, lifetime: com.jetbrains.rd.util.lifetime.Lifetime): Pair<BackendToolWindow, BeToolWindow> {
  val project = session.project
  // If the registered manager is absent or of another type, a new one is created and registered as
  // the service, so later calls on the same project find and reuse it.
  val manager = (ToolWindowManager.getInstanceOrNull(project) as? BackendServerToolWindowManager)
                ?: BackendServerToolWindowManager(project).also { project.registerService(ToolWindowManager::class.java, it) }
  val model = BeToolWindow(BeToolWindowPosition.Bottom, canCloseContents = true, sideTool = false, title = "Example")
  val window = BackendToolWindow("Example", session, model, factory, lifetime)
  manager.registerToolWindow(window, model)
  return window to model
}

/** A client's tool window through its life: init, content, show, activate, hide, icon, remove. */
fun toolWindowJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientProjectSession(host.project, ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest")))
  val (window, model) = exampleToolWindow(session, ExampleToolWindowFactory(), lifetime)
  // init is called twice, so the factory log and content count show whether a repeated init runs
  // the factory again.
  window.init()
  window.init()
  // A fixed pause lets anything init started asynchronously settle before the content is read;
  // nothing waits for that work explicitly.
  Thread.sleep(200)
  // contentManagerIfCreated is read before the next line touches contentManager, so it reflects
  // only what init did.
  println("content before use: ${window.contentManagerIfCreated}; title ${window.title}; stripe title ${window.stripeTitle}; anchor ${window.anchor}")
  // The check is true only when the factory's label was added exactly once.
  println("contents: ${window.contentManager.contents.map { it.displayName }}, content created once: ${window.contentManager.contents.size == 1}")
  // The lambda re-reads window and model state each time it is printed.
  val state = { "visible ${window.isVisible}, active ${window.isActive}, model state ${model.state.value}" }
  println("initially: ${state()}")
  window.show(null); println("after show: ${state()}")
  window.activate(null, true, false); println("after activate: ${state()}")
  window.hide(null); println("after hide: ${state()}")
  println("icon model: ${window.getIconModel()}")
  // A blank 13×13 ARGB image serves as the icon, and its description names it.
  window.setIcon(ImageIcon(BufferedImage(13, 13, BufferedImage.TYPE_INT_ARGB), "example icon"))
  println("icon model after setIcon: ${window.getIconModel()}")
  window.remove()
  // The component's child count after remove shows what removal left in it.
  println("after remove: disposed ${window.isDisposed}, content component parts ${window.component.componentCount}")
  lifetime.terminate()
}

/** The mode each tool window is shown in, for a controller and a guest. */
fun toolWindowModeJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  Registry.setValue("", "Forced=MIRROR;Bad=NOT_A_MODE;no pair")
  // The extractor applies only to the id "Extracted", with mode FALLBACK.
  ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
    override val mode = ToolWindowExtractorMode.FALLBACK
    override fun isApplicable(toolWindowId: String, project: Project) = toolWindowId == "Extracted"
  })
  // "Declared" gets MIRROR through the extension point, not through an extractor.
  ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Declared", ToolWindowExtractorMode.MIRROR))
  // "ViewModel" is registered with a ViewModelToolWindowFactory that adds no content.
  ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("ViewModel", object : ViewModelToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
  }))
  // Each client kind gets its own session, with a client id named after the kind.
  for (kind in listOf(ClientKind.CONTROLLER, ClientKind.GUEST)) {
    val session = ClientProjectSession(host.project, ClientAppSession(lifetime, kind, ClientId(kind.name)))
    // The ids cover null, each case set up above and the unregistered "Other".
    for (id in listOf(null, "Forced", "Bad", "Extracted", "Declared", "ViewModel", "Other")) {
      println("$kind, $id: ${BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)}")
    }
  }
  println("safe: ${BackendToolWindowModeProvider.isSafeToolWindow("Other")}; supported list: '${BackendToolWindowModeProvider.getSupportedToolWindowsList()}'")
  lifetime.terminate()
}
