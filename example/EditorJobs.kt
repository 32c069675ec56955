/*
 * Runs two jobs on the host's client session and prints what it observes. editorStatesJob
 * registers two editors with the session's document and editor hosts, then asks getEditorStates
 * for their states while it watches the patch engine. undoJob registers BackendUndoManager as the
 * project's UndoManager, then drives a BackendUndoSpy through one command per group id. Two guests
 * listen from the start, and a third joins after each command begins. It works in a nested
 * lifetime that it terminates at the end, which ends those clients and their subscriptions.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getEditorStates
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.undo.BackendUndoManager
import com.jetbrains.rdserver.undo.BackendUndoSpy
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue

/** The client asks for the initial state of two editors it shows. */
fun editorStatesJob(host: Host, args: List<String>) {
  val session = host.session
  // The cast assumes the session's engine is an RdPatchEngine; any other engine throws
  // ClassCastException before any editor is registered.
  val engine = session.getEngine() as RdPatchEngine
  engine.sessionEvents.advise(session.lifetime) { println("patch session $it") }
  val ids = listOf("fun main() {}", "val x = 1").map { text ->
    val editor = ExampleEditor(text)
    // The document is registered first and its result is passed to the editor's registration, so
    // ids holds what BackendEditorHost.register returns, one per text, in order.
    BackendEditorHost.getInstance(session).register(editor, BackendDocumentHost.getInstance(session).register(editor.document))
  }
  println("text controls: $ids")
  // runCatching turns a failed request into a printed exception instead of ending the job.
  val result = runCatching { runBlocking { getEditorStates(session, ids) } }
  println("result: ${result.getOrNull() ?: "failed: ${result.exceptionOrNull()}"}")
  println("active patch left: ${engine.hasActivePatch}")
}

/** An undoable change of the referenced documents. */
class ExampleUndoableAction(vararg documents: DocumentReference) : UndoableAction {
  override val affectedDocuments: Array<DocumentReference?> = arrayOf(*documents)
  override val isGlobal = false
}

/**
 * Two remote clients see the project's commands; a third joins after the first command started. Each command edits a
 * document with a file and one without, and finishes with another kind of group id; another project's command is ignored.
 */
fun undoJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val project = host.project
  project.registerService(UndoManager::class.java, BackendUndoManager(project))
  val spy = BackendUndoSpy(project)
  val clients = listOf(ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest-1")), ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest-2")))
  // Only withFile is registered with FileDocumentManager under a virtual file, so each command
  // edits one document with a file and one without.
  val withFile = ExampleDocument("val x = 1").also { FileDocumentManager.getInstance().register(VirtualFile("/src/Main.kt"), it) }
  val withoutFile = ExampleDocument("scratch")
  for (client in clients) (client.getEngine() as RdPatchEngine).sentPatches.advise(lifetime) { patch ->
    println("  ${client.clientId.value} gets ${patch.items.joinToString { (it as RdCmdItem).descriptor.toString() }}")
  }
  // The group ids differ in type: strings, a DocCommandGroupId, the Int 42 and the two documents
  // themselves.
  val groupIds = listOf("transparent", EditorActionUtil.EDIT_COMMAND_GROUP, EditorActionUtil.DELETE_COMMAND_GROUP, DocCommandGroupId(withFile), "typing", 42, withFile, withoutFile)
  CommandProcessor.getInstance().currentCommandName = "Type"
  for (groupId in groupIds) {
    println("command with group id ${groupId.javaClass.simpleName} $groupId:")
    spy.commandStarted(project, UndoConfirmationPolicy.DEFAULT)
    println("  markup suppressed: ${BackendMarkupSuppressors.getInstance(clients[0]).globalSuppressor.isSuppressed}")
    val lateLifetime = lifetime.createNested()
    // A new late client is made for each command, after commandStarted, and its lifetime ends with
    // the iteration, though its subscription below uses the outer lifetime.
    val late = ClientAppSession(lateLifetime, ClientKind.GUEST, ClientId("late"))
    (late.getEngine() as RdPatchEngine).sentPatches.advise(lifetime) { println("  the late client gets $it") }
    spy.undoableActionAdded(project, ExampleUndoableAction(DocumentReference(withFile)), UndoableActionType.EDITOR_TEXT)
    spy.undoableActionAdded(project, ExampleUndoableAction(DocumentReference(withoutFile)), UndoableActionType.EDITOR_TEXT)
    // Another project's commandStarted arrives between this project's edits and its finish.
    spy.commandStarted(Project("other"), UndoConfirmationPolicy.DEFAULT)
    // For "transparent" the group id is null and the transparent flag is true; every other id,
    // such as "typing", is passed as it is with the flag false.
    spy.commandFinished(project, "Type", if (groupId == "transparent") null else groupId, groupId == "transparent")
    // An empty invokeAndWait returns once the events queued on the event thread before it have
    // run, so the next print sees their effect.
    EventQueue.invokeAndWait { }
    println("  markup suppressed after: ${BackendMarkupSuppressors.getInstance(clients[0]).globalSuppressor.isSuppressed}")
    lateLifetime.terminate()
  }
  lifetime.terminate()
}
