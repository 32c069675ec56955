/*
 * Builds a small in-memory project and shows what data the backend project view hands a guest for
 * a selection, and how a pane binding mirrors a Swing tree model. ExampleProjectTree registers one
 * loaded module and one unloaded module. projectViewData wraps a session and the selected objects
 * in a DataSnapshot and lets BackendProjectViewDataProvider fill a fresh DataSink, which
 * projectViewDataJob prints key by key through describe. projectViewPaneJob edits a
 * DefaultTreeModel and, after each edit, waits for the binding to sync before printing the
 * children it reports.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeView
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.DeleteProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.ProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendProjectBePaneCustomizer
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import kotlinx.coroutines.runBlocking
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/** A project with module "app" (/app, holding /app/src/Main.kt) and the unloaded module "old" (/old). */
class ExampleProjectTree(val project: Project) {
  val app = PsiDirectory(project, VirtualFile("/app"))
  val src = PsiDirectory(project, VirtualFile("/app/src"))
  /**
   * Main.kt gets src as its parent directory and a one-line document.
   */
  val main = PsiFile(project, "Main.kt", ExampleDocument("fun main() {}"), src)
  val old = PsiDirectory(project, VirtualFile("/old"))

  /**
   * Registration happens in the constructor, so creating the tree changes the project's module
   * manager. "app" is added as a module rooted at /app, while "old" is entered only by name in the
   * unloaded modules map.
   */
  init {
    ModuleManager.getInstance(project).modules.add(Module("app", app.virtualFile, project))
    ModuleManager.getInstance(project).unloadedModules["old"] = UnloadedModuleDescription("old", old.virtualFile)
  }
}

/** The data a client's project-view selection provides, by key name. */
fun projectViewData(session: ClientProjectSession, vararg selected: Any): DataSink {
  // The snapshot answers exactly two keys: the session, and a selection with one ProjectViewNode
  // per selected object. Every other key yields null.
  val snapshot = object : DataSnapshot {
    // The casts are unchecked because T is erased; each branch returns the value for the key it
    // matches.
    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: DataKey<T>): T? = when (key) {
      BackendDataKeys.PROJECT_SESSION -> session as T
      BackendDataKeys.PROJECT_VIEW_SELECTION -> ProjectViewSelection(selected.map { ProjectViewNode(session.project, it) }) as T
      else -> null
    }
  }
  // A new provider and sink are made per call, so results from different selections never mix.
  return DataSink().also { BackendProjectViewDataProvider().dataSnapshot(it, snapshot) }
}

/**
 * Values are rendered recursively: arrays print their elements, an IdeView prints its directories,
 * and a node prints its value. Anything else keeps only the part of toString before '@', so
 * "Foo@1a2b" prints as "Foo".
 */
private fun Any?.describe(): String = when (this) {
  null -> "null"
  is Array<*> -> joinToString(prefix = "[", postfix = "]") { it.describe() }
  is IdeView -> "IdeView(${directories.describe()})"
  is ProjectViewNode<*> -> "Node(${value.describe()})"
  else -> toString().substringBefore('@')
}

/** Input: "write" to give the guest write access. The data of five selections: a file, a directory, a module root, an unloaded module's root, a module group; then the module root deleted through the delete provider handed out. */
fun projectViewDataJob(host: Host, args: List<String>) {
  // A nested lifetime scopes the guest session and is terminated at the end, so the session does
  // not outlive the job.
  val lifetime = host.session.lifetime.createNested()
  val tree = ExampleProjectTree(host.project)
  val session = ClientProjectSession(host.project, ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest")))
  // Write access is granted only for the exact argument "write".
  ClientPermissionManager.getInstance(session).setFileWriteAccess(args.firstOrNull() == "write")
  // Each selection holds one element. The module group is the one selected object that is not a
  // PSI element.
  for ((name, selected) in listOf("file" to tree.main, "directory" to tree.src, "module root" to tree.app, "unloaded module root" to tree.old,
                                     "module group" to ModuleGroup(listOf("services")))) {
    // Each selection gets its own sink, and every key it holds is printed with its value.
    val data = projectViewData(session, selected)
    println("$name:")
    for (key in data.keys) println("  $key = ${data.getData(key).describe()}")
  }
  // The module root is selected again in a separate sink. Its delete provider is called only if
  // the key holds a DeleteProvider.
  val data = projectViewData(session, tree.app)
  (data.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER.name) as? DeleteProvider)?.deleteElement(object : DataContext {
    // The data context reads straight from the same sink, so the provider sees the selection it
    // was produced for.
    override fun getData(dataId: String) = data.getData(dataId)
  })
  // The module list is printed after the delete, so the output shows whether module "app" is still
  // registered.
  println("modules after deleting the module root: ${ModuleManager.getInstance(host.project).modules}")
  lifetime.terminate()
}

/** A pane customizer for the example's pane. */
class ExamplePaneCustomizer : BackendProjectBePaneCustomizer {
  /**
   * Only panes whose id is "ProjectPane" match, which is the id projectViewPaneJob gives its pane.
   */
  override fun isApplicable(pane: AbstractProjectViewPane) = pane.id == "ProjectPane"
  override fun getPopupActionGroup() = "Example.ProjectViewPopup"
}

/** A pane's tree changes: a node is inserted, changed, removed, then the structure is reloaded; the client's mirror follows. */
fun projectViewPaneJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  // The customizer is registered before the binding is built.
  BackendProjectBePaneCustomizer.EP_NAME.registerExtension(ExamplePaneCustomizer())
  val root = DefaultMutableTreeNode("project")
  // The tree starts as project > src > Main.kt; src is kept so its children can be read and nodes
  // inserted under it.
  val src = DefaultMutableTreeNode("src").also { root.add(it); it.add(DefaultMutableTreeNode("Main.kt")) }
  val model = DefaultTreeModel(root)
  val binding = BackendProjectViewPaneBinding(AbstractProjectViewPane(host.project, "ProjectPane", model), lifetime)
  println("popup group: ${binding.popupActionGroupId}")
  // Each step first waits for the binding to sync, so the printed children reflect the model
  // change just made.
  val show = { step: String ->
    runBlocking { binding.awaitSynced() }
    println("$step: root ${binding.getChildren(root)}, src ${binding.getChildren(src)}")
  }
  show("synced")
  val util = DefaultMutableTreeNode("Util.kt")
  // Util.kt is inserted at index 1, after Main.kt.
  model.insertNodeInto(util, src, 1); show("inserted Util.kt")
  // Changing the user object alone fires no event; nodeChanged tells the model's listeners about
  // the rename.
  util.userObject = "Utils.kt"; model.nodeChanged(util); show("renamed to Utils.kt")
  model.removeNodeFromParent(util); show("removed it")
  // src.add bypasses the model and fires no event; reload then tells listeners that the whole
  // structure changed.
  src.add(DefaultMutableTreeNode("Added.kt")); model.reload(); show("reloaded")
  lifetime.terminate()
}
