/*
 * Checks the data a project-view selection offers to actions for a guest session, and how a pane
 * binding mirrors a Swing tree model. The first test builds data for nodes of an example project
 * tree through projectViewData. It then grants file write access through ClientPermissionManager
 * and checks that clipboard and delete providers appear only after that. The second test wraps a
 * DefaultTreeModel in BackendProjectViewPaneBinding and changes the model through insert, change,
 * remove and reload events, waiting for the binding to sync before each read. Once the lifetime
 * ends, the binding no longer follows the model.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DeleteProvider
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDeleteElementProvider
import example.ExamplePaneCustomizer
import example.ExampleProjectTree
import example.projectViewData
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class ProjectViewTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val project = Project("p")
  private val tree = ExampleProjectTree(project)
  /**
   * A guest session created on the shared lifetime, which end() terminates after each test.
   */
  private val session = ClientProjectSession(project, ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest")))

  @AfterEach
  fun end() = lifetime.terminate()

  @Test
  fun `a selection provides its files, PSI and module, and write providers only with write access`() {
    // For a plain file the selection yields its virtual file, its parent directory src as paste
    // target, the module "app", and an IdeView whose only directory is src.
    val file = projectViewData(session, tree.main)
    assertEquals(tree.main.virtualFile, file.getData("virtualFile"))
    assertSame(tree.src, file.getData("psi.pasteTargetElement"))
    assertEquals("app", (file.getData("module") as Module).name)
    assertEquals(listOf(tree.src), (file.getData("IDEView") as IdeView).directories.toList())
    // Only a module root fills module.context, and only a ModuleGroup selection fills the group
    // array; for the file both stay empty.
    assertNull(file.getData("module.context"))
    assertEquals(0, (file.getData("moduleGroup.array") as Array<*>).size)
    val group = ModuleGroup(listOf("services"))
    assertEquals(listOf(group), (projectViewData(session, group).getData("moduleGroup.array") as Array<*>).toList())
    // Before write access is granted, neither clipboard nor delete keys are present at all, not
    // merely null.
    assertFalse("copyProvider" in file.keys || "deleteElementProvider" in file.keys)

    // The module root gives its module as context, while tree.old resolves to no module.
    assertEquals("app", (projectViewData(session, tree.app).getData("module.context") as Module).name)
    assertNull(projectViewData(session, tree.old).getData("module"))

    // The same file node queried again after the grant now offers copy, cut and paste. The delete
    // provider depends on the node: the file gets the backend provider, while both module roots,
    // app and old, get ModuleDeleteProvider.
    ClientPermissionManager.getInstance(session).setFileWriteAccess(true)
    val writable = projectViewData(session, tree.main)
    assertTrue(listOf("copyProvider", "cutProvider", "pasteProvider").all { writable.getData(it) != null })
    assertSame(BackendProjectViewDeleteElementProvider, writable.getData("deleteElementProvider"))
    assertSame(ModuleDeleteProvider.getInstance(), projectViewData(session, tree.app).getData("deleteElementProvider"))
    assertSame(ModuleDeleteProvider.getInstance(), projectViewData(session, tree.old).getData("deleteElementProvider"))
    // deleting a module root through the provider handed out removes the module
    val moduleRoot = projectViewData(session, tree.app)
    (moduleRoot.getData("deleteElementProvider") as DeleteProvider).deleteElement(object : DataContext {
      override fun getData(dataId: String) = moduleRoot.getData(dataId)
    })
    assertTrue(ModuleManager.getInstance(project).modules.isEmpty())
    // With no selected node, the data holds no virtual file.
    assertNull(projectViewData(session).getData("virtualFile"))
  }

  @Test
  fun `the binding mirrors the pane's tree through each event, and finds the pane's customizer`() {
    // The customizer is registered before the binding is built, which is how the binding finds its
    // popup action group id.
    BackendProjectBePaneCustomizer.EP_NAME.registerExtension(ExamplePaneCustomizer())
    val root = DefaultMutableTreeNode("project")
    val src = DefaultMutableTreeNode("src").also { root.add(it); it.add(DefaultMutableTreeNode("Main.kt")) }
    val model = DefaultTreeModel(root)
    val binding = BackendProjectViewPaneBinding(AbstractProjectViewPane(project, "ProjectPane", model), lifetime)
    assertEquals("Example.ProjectViewPopup", binding.popupActionGroupId)
    // children() awaits sync first, so every model event fired so far is applied before reading.
    // Non-leaf names get a trailing slash, so "Util.kt/" shows a node that gained a child. A node
    // the binding does not know gives null.
    fun children(node: Any): List<String>? {
      runBlocking { binding.awaitSynced() }
      return binding.getChildren(node)?.map { it.node.toString() + if (it.isLeaf) "" else "/" }
    }
    assertEquals(listOf("src/"), children(root))
    assertEquals(listOf("Main.kt"), children(src))

    val util = DefaultMutableTreeNode("Util.kt")
    // Inserting at index 1 places Util.kt after Main.kt, and the mirror keeps that order.
    model.insertNodeInto(util, src, 1)
    assertEquals(listOf("Main.kt", "Util.kt"), children(src))
    // Adding a child directly fires no event; the nodeChanged call that follows is what makes the
    // binding see that Util.kt is no longer a leaf.
    util.add(DefaultMutableTreeNode("inner"))
    model.nodeChanged(util)
    assertEquals(listOf("Main.kt", "Util.kt/"), children(src))
    // After removal the binding forgets the node entirely, so asking for its children gives null
    // rather than an empty list.
    model.removeNodeFromParent(util)
    assertEquals(listOf("Main.kt"), children(src))
    assertNull(children(util))
    // The silent add becomes visible through reload, which reports a structure change for the
    // whole tree.
    src.add(DefaultMutableTreeNode("Added.kt"))
    model.reload()
    assertEquals(listOf("Main.kt", "Added.kt"), children(src))

    // After the lifetime ends, a further reload is not mirrored. getChildren is called directly,
    // without awaiting sync, and still returns the last synced children.
    lifetime.terminate()
    src.add(DefaultMutableTreeNode("Late.kt"))
    model.reload()
    assertEquals(listOf("Main.kt", "Added.kt"), binding.getChildren(src)?.map { it.node.toString() })
  }
}
