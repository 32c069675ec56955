/*
 * Tests the Alt+Enter popup model that AltEnterMenu builds from cached intentions for a client
 * session, and how RemoteModCommandExecutor treats commands run for a guest. The menu tests read
 * the items, then drive the model's executeItem, previewItem and expandSubmenu. Recording
 * intentions append to the shared invoked list, which shows which runs reached an intention. The
 * executor tests run each command interactively and then in batch on one executor and compare what
 * it recorded. end() terminates the shared lifetime and resets the guard registry flag.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.rd.util.lifetime.Lifetime
import example.ExampleEditor
import example.ExampleIntention
import example.exampleIntentions
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IntentionsTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val project = Project("p")
  /**
   * Shared by every Recording instance, since Recording is an inner class.
   */
  private val invoked = ArrayList<String>()

  @AfterEach
  fun end() {
    lifetime.terminate()
    Registry.setValue("rdserver.modcommand.guard.off", null)
  }

  private fun session(kind: ClientKind, id: String = "client") = ClientProjectSession(project, ClientAppSession(lifetime, kind, ClientId(id)))

  /**
   * Creating a PsiFile over the editor's document is what lets the menu find a file named Main.kt.
   * A bare ExampleEditor serves as the case without a file.
   */
  private fun editorWithFile() = ExampleEditor("fun f() = 1").also { PsiFile(project, "Main.kt", it.document) }

  private fun menu(kind: ClientKind, editor: Editor = editorWithFile(), intentions: CachedIntentions = exampleIntentions()) =
    AltEnterMenu(session(kind), editor).createModel(lifetime, intentions)

  /**
   * first throws if no item has this text, which fails the test.
   */
  private fun RdPopupMenuModel.item(text: String) = items.value!!.items.first { it.text.toString() == text }

  private inner class Recording(text: String) : ExampleIntention(text) {
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
      invoked += "$text in ${file?.name}"
    }
  }

  @Test
  fun `the menu shows each intention with its kind, priority, shortcut and options`() {
    val model = menu(ClientKind.CONTROLLER)
    // The model is already prepared when createModel returns.
    assertTrue(model.isPrepared.value)
    val items = model.items.value!!.items
    // One item per kind, in this order.
    assertEquals(listOf(RdPopupMenuItemKind.ErrorFix, RdPopupMenuItemKind.InspectionFix, RdPopupMenuItemKind.Intention,
                        RdPopupMenuItemKind.Gutter, RdPopupMenuItemKind.Notification, RdPopupMenuItemKind.Other), items.map { it.kind })
    val errorFix = model.item("Fix the error")
    assertEquals(RdPopupMenuItemPriority.HIGH, errorFix.priority)
    assertEquals("Alt+Enter", errorFix.shortcut.toString())
    // The intention's options become child items, which gives the error fix a submenu.
    assertEquals(listOf("Suppress for statement", "Edit inspection options"), errorFix.children.map { it.text.toString() })
    assertTrue(errorFix.hasSubmenu)
    assertEquals("Example.ActionIntention", model.item("Action intention").actionId)
    assertTrue(model.item("Convert to expression body").popupActionProperties!!.isShowSubmenu)
    // Every item id is distinct.
    assertEquals(items.size, items.map { it.id }.toSet().size)
  }

  @Test
  fun `a guest's menu lacks the inspection run`() {
    val texts = menu(ClientKind.GUEST).items.value!!.items.map { it.text.toString() }
    assertFalse(texts.any { it.startsWith("Run inspection") })
    // A guest gets five items against the controller's six; the inspection run is the one left
    // out.
    assertEquals(5, texts.size)
  }

  @Test
  fun `running an item invokes its intention unless the request, editor or file is gone`() = runBlocking {
    val intentions = CachedIntentions(intentions = listOf(IntentionActionWithTextCaching(Recording("Do it"), listOf(Recording("Option")))))
    val editor = editorWithFile()
    val model = menu(ClientKind.CONTROLLER, editor, intentions)
    val id = model.item("Do it").id
    // A known id runs its intention with the editor's file, so the log records Main.kt.
    assertTrue(model.executeItem.startSuspending(id))
    assertEquals(listOf("Do it in Main.kt"), invoked)
    // An unknown id, a lifetime that has already ended and a disposed editor each return true but
    // invoke nothing. Only the menu without a file returns false, and the log ends with a single
    // entry.
    assertTrue(model.executeItem.startSuspending(-1))
    assertTrue(model.executeItem.startSuspending(Lifetime.Eternal.createNested().apply { terminate() }, id))
    editor.isDisposed = true
    assertTrue(model.executeItem.startSuspending(id))
    val withoutFile = menu(ClientKind.CONTROLLER, ExampleEditor("no file"), intentions)
    assertFalse(withoutFile.executeItem.startSuspending(withoutFile.item("Do it").id))
    assertEquals(1, invoked.size)
  }

  @Test
  fun `an item previews its change, and expands its options into a submenu that runs them`() = runBlocking {
    val intentions = CachedIntentions(intentions = listOf(IntentionActionWithTextCaching(Recording("Do it"), listOf(Recording("Option")))))
    val model = menu(ClientKind.CONTROLLER, intentions = intentions)
    val id = model.item("Do it").id
    // The preview gives the file name, the current text and the text after the example intention's
    // change.
    assertEquals(RdIntentionPreviewDiff("Main.kt", "fun f() = 1", "fun f() = 1 // Do it"), model.previewItem.startSuspending(id))
    // An unknown id gives no preview.
    assertNull(model.previewItem.startSuspending(-1))

    val request = RdExpandSubmenuRequest(id)
    // Setting the request fills in its submenu; its single item is the option, and running it logs
    // the option.
    model.expandSubmenu.set(request)
    val submenu = request.submenu.value!!
    assertTrue(submenu.isPrepared.value)
    assertTrue(submenu.executeItem.startSuspending(submenu.items.value!!.items.single().id))
    assertEquals(listOf("Option in Main.kt"), invoked)

    val unknown = RdExpandSubmenuRequest(-1)
    // An unknown id leaves the request's submenu null.
    model.expandSubmenu.set(unknown)
    assertNull(unknown.submenu.value)
  }

  /**
   * Runs the command interactively, with the optional editor, and then in batch without one.
   * executed[0] and executed[1] hold what the executor actually ran in each mode. The assertion
   * ties a batch Error result to the case where a message replaced the command.
   */
  private fun run(command: ModCommand, editor: Editor? = null): Pair<ModCommand, ModCommand> {
    val executor = RemoteModCommandExecutor()
    executor.executeInteractively(ActionContext(project), command, editor)
    val result = executor.executeInBatch(ActionContext(project), command)
    assertEquals(executor.executed[1] is ModDisplayMessage, result is ModCommandExecutor.BatchExecutionResult.Error)
    return executor.executed[0] to executor.executed[1]
  }

  @Test
  fun `a guest's unavailable commands are replaced, interactively and in batch`() {
    val guest = session(ClientKind.GUEST, "guest").clientId
    val composite = ModCompositeCommand(listOf(ModNothing, ModUpdateSystemOptions()))
    ClientId.withClientId(guest) {
      // ModNothing passes unchanged in both modes.
      assertEquals(ModNothing to ModNothing, run(ModNothing))
      // The whole composite is replaced, not only its unavailable part; in batch the replacement
      // is an error-kind message.
      for (command in listOf(ModUpdateSystemOptions(), composite)) {
        val (interactive, batch) = run(command)
        assertEquals("", (interactive as ModDisplayMessage).messageText)
        assertEquals(ModDisplayMessage.MessageKind.ERROR, (batch as ModDisplayMessage).kind)
      }
      // a dialog is shown only when the registry allows it, which its hidden key does not
      val conflicts = ModShowConflicts()
      assertInstanceOf(ModDisplayMessage::class.java, run(conflicts).first)
      // In batch, the conflicts command runs unchanged.
      assertEquals(conflicts, run(conflicts).second)

      // With the guard turned off, even the composite passes unchanged both ways.
      Registry.setValue("rdserver.modcommand.guard.off", "true")
      assertEquals(composite to composite, run(composite))
    }
  }

  @Test
  fun `the host's commands pass, and an editor decides whose they are`() {
    val guest = session(ClientKind.GUEST, "guest").clientId
    val command = ModUpdateSystemOptions()
    // Outside any guest context the command passes in both modes.
    assertEquals(command to command, run(command))
    val guestEditor = ExampleEditor("").also { ClientEditorManager.assign(it, guest) }
    // An editor assigned to the guest makes the interactive run a guest's, so it is replaced. The
    // batch run has no editor, so the command passes.
    val (interactive, batch) = run(command, guestEditor)
    assertInstanceOf(ModDisplayMessage::class.java, interactive)
    assertEquals(command, batch)
    val hostEditor = ExampleEditor("").also { ClientEditorManager.assign(it, ClientId("host")) }
    // Inside the guest's context, an editor assigned to the host makes the command the host's, so
    // it passes.
    ClientId.withClientId(guest) { assertEquals(command, run(command, hostEditor).first) }
  }
}
