/*
 * Checks how BackendUndoSpy turns one project's undo commands into patch descriptors sent to
 * remote clients. The fixture registers a BackendUndoManager, a document bound to a file, and two
 * guest sessions whose engines' sent patches are collected per client. command() drives the spy
 * through start, two action additions and finish, then returns what the clients got after checking
 * both got the same list. JUnit builds a new instance per test, so each test starts with fresh
 * lists, sessions and project.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptor
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import example.ExampleDocument
import example.ExampleUndoableAction
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class BackendUndoSpyTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val project = Project("p").apply { registerService(UndoManager::class.java, BackendUndoManager(this)) }
  private val spy = BackendUndoSpy(project)
  /**
   * The document with a file; actions on it appear in the patches, unlike the file-less document
   * made in command().
   */
  private val withFile = ExampleDocument("val x = 1").also { FileDocumentManager.getInstance().register(VirtualFile("/src/Main.kt"), it) }
  private val clients = listOf("a", "b").map { ClientAppSession(lifetime, ClientKind.GUEST, ClientId(it)) }
  private val received = clients.associateWith { ArrayList<RdPatchCmdDescriptor>() }

  init {
    CommandProcessor.getInstance().currentCommandName = "Type"
    // Each item of every sent patch is taken to be an RdCmdItem, and its descriptor is appended to
    // that client's list.
    for ((client, list) in received) (client.getEngine() as RdPatchEngine).sentPatches.advise(lifetime) { patch ->
      list += patch.items.map { (it as RdCmdItem).descriptor }
    }
  }

  @AfterEach
  fun end() = lifetime.terminate()

  private fun command(groupId: Any?, isTransparent: Boolean = false): List<RdPatchCmdDescriptor> {
    // Lists are cleared first so only this command's descriptors are returned.
    received.values.forEach { it.clear() }
    spy.commandStarted(project, UndoConfirmationPolicy.DEFAULT)
    spy.undoableActionAdded(project, ExampleUndoableAction(DocumentReference(withFile)), UndoableActionType.EDITOR_TEXT)
    // An action on a document without a file: the expected list in the first test has one action
    // update naming only the file's id.
    spy.undoableActionAdded(project, ExampleUndoableAction(DocumentReference(ExampleDocument("no file"))), UndoableActionType.EDITOR_TEXT)
    spy.commandFinished(project, "Type", groupId, isTransparent)
    // Waits for events already queued on the event thread, so descriptors sent from there are in
    // the lists before they are compared.
    EventQueue.invokeAndWait { }
    assertEquals(received.values.first(), received.values.last())
    return received.values.first()
  }

  @Test
  fun `a command reaches every remote client as start, the actions on documents it knows, and finish`() {
    val descriptors = command(42)
    // The project id is read from the start descriptor and reused in every expected one.
    val projectId = (descriptors[0] as RdPatchCmdDescriptorStart).projectId
    val fileId = FileDocumentManager.getInstance().getFile(withFile)!!.bind(clients[0])
    assertEquals(listOf(
      // the name's prefix is a hidden string
      RdPatchCmdDescriptorStart("Type", null, projectId),
      RdPatchUndoableActionUpdate("EDITOR_TEXT", listOf(fileId!!), false, projectId),
      RdPatchCmdDescriptorUpdate("Type", RdIntGroupId(42), projectId),
      RdPatchCmdDescriptorFinish(projectId)), descriptors)
    // Markup suppression, on while the command runs (see the last test), is off after it finishes.
    assertFalse(BackendMarkupSuppressors.getInstance(clients[0]).globalSuppressor.isSuppressed)
  }

  @Test
  fun `each kind of group id finishes the command as its own kind`() {
    // Runs a whole command with the given id and returns the group id of its single update
    // descriptor.
    fun finishGroup(groupId: Any?, isTransparent: Boolean = false): RdCmdGroupId? =
      (command(groupId, isTransparent).single { it is RdPatchCmdDescriptorUpdate } as RdPatchCmdDescriptorUpdate).groupId
    // Transparent with no id, and the edit and delete groups, map to fixed kinds; a
    // DocCommandGroupId, a document without a file or any other object give null.
    assertEquals(RdTrnspGroupId(), finishGroup(null, isTransparent = true))
    assertEquals(RdEdtGroupId(), finishGroup(EditorActionUtil.EDIT_COMMAND_GROUP))
    assertEquals(RdDelGroupId(), finishGroup(EditorActionUtil.DELETE_COMMAND_GROUP))
    assertEquals(null, finishGroup(DocCommandGroupId(withFile)))
    assertEquals(RdStringGroupId("typing"), finishGroup("typing"))
    // A document with a file gives a document group, whose contents are not compared.
    assertTrue(finishGroup(withFile) is RdDocGroupId)
    assertEquals(null, finishGroup(ExampleDocument("no file")))
    assertEquals(null, finishGroup(Any()))
  }

  @Test
  fun `other projects' commands and clients without an open patch session are left alone`() {
    // Another project's command opens no patch on any client.
    spy.commandStarted(Project("other"), UndoConfirmationPolicy.DEFAULT)
    assertFalse(clients.any { it.getEngine().hasActivePatch })

    spy.commandStarted(project, UndoConfirmationPolicy.DEFAULT)
    assertTrue(BackendMarkupSuppressors.getInstance(clients[0]).globalSuppressor.isSuppressed)
    // A client whose session starts after the command began.
    val late = ClientAppSession(lifetime, ClientKind.GUEST, ClientId("late"))
    spy.undoableActionAdded(project, ExampleUndoableAction(DocumentReference(withFile)), UndoableActionType.EDITOR_TEXT)
    spy.commandFinished(project, "Type", null, false)
    assertFalse(late.getEngine().hasActivePatch)
    // Only the two clients present from the start are counted: start, one action update, update
    // and finish.
    assertEquals(4, received.values.first().size)
  }
}
