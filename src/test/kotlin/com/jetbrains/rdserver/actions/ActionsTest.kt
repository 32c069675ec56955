/*
 * Tests how the backend serves actions to one client session over its protocol's async actions
 * model. The registration host sends the action registry and later a changed action's model,
 * unless registry keys hold that back. The async action host answers update, children, expand and
 * rearrange requests in the context the request's timestamps restore. Timestamps bring back the
 * status bar and port forwarding suggestion a client saw. The advise set up in the constructor
 * records every registration batch, and each test ends the lifetime and clears the registry keys.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.withClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.intellij.openapi.wm.StatusBar
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.timestamps.BackendPlatformTimestampProvider
import com.jetbrains.rdserver.actions.timestamps.StatusBarTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.portForwarding.utils.SuggestionHolder
import example.ExampleFileEditor
import example.registerExampleActions
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.UUID

class ActionsTest {
  /**
   * Ended after each test, which also ends the session and the advise that records registrations.
   */
  private val lifetime = Lifetime.Eternal.createNested()
  private val session = ClientAppSession(lifetime, clientId = ClientId("actions-test"))
  private val projectSession = ClientProjectSession(Project("p"), session)
  private val model = session.getProtocol().asyncActionsModel
  private val group = registerExampleActions()
  /**
   * Each registration batch the client receives, in arrival order; tests read the single batch or
   * the last one.
   */
  private val registered = ArrayList<List<ActionRegistrationModel>>()

  init {
    model.registerActions.advise(lifetime) { registered += it }
  }

  @AfterEach
  fun end() {
    lifetime.terminate()
    // Setting the keys to null clears what a test set, so one test's setting cannot hold back
    // registration in the next.
    Registry.setValue("rdserver.actions.registry.skip.send", null)
    Registry.setValue("rdserver.actions.registry.state.held", null)
  }

  private fun ids(models: List<ActionRegistrationModel>) = models.map { it.id }

  @Test
  fun `the client gets the registry, then a changed action's new model`() {
    // modelCreated suspends, so it runs blocking; the whole registry arrives as one batch.
    runBlocking { BackendActionsRegistrationHost.getInstance(session).modelCreated(model) }
    // the action manager is the application's: other tests may have registered more
    assertTrue(ids(registered.single()).containsAll(listOf("Example.EditorName", "Example.Group", "Example.Hello", "Example.Hidden", "Example.Inline")))
    // Separators are not among the registered models.
    assertTrue("Example.Separator" !in ids(registered.single()))
    assertTrue(registered.single().single { it.id == "Example.Group" }.isGroup)

    // Changing the template presentation's text makes the host send that action's new model.
    ActionManager.getInstance().getAction("Example.Hello")!!.templatePresentation.text = "Hi"
    // An empty runnable waits until events already queued on the event thread have run, so the
    // batch has arrived before the check.
    EventQueue.invokeAndWait { }
    // The changed action arrives as a batch of its own.
    assertEquals(ActionRegistrationModel("Example.Hello", "Hi", false), registered.last().single())
  }

  @Test
  fun `the registry is kept from the client when the registry says so`() {
    Registry.setValue("rdserver.actions.registry.skip.send", "true")
    runBlocking { BackendActionsRegistrationHost.getInstance(session).modelCreated(model) }
    ActionManager.getInstance().getAction("Example.Hello")!!.templatePresentation.text = "Hi"
    EventQueue.invokeAndWait { }
    // Neither the initial registry nor the later change reaches the client while the skip key is
    // true.
    assertTrue(registered.isEmpty())
    // a registry state that holds the registration back keeps it from the client too
    Registry.setValue("rdserver.actions.registry.skip.send", null)
    Registry.setValue("rdserver.actions.registry.state.held", "true")
    runBlocking { BackendActionsRegistrationHost.getInstance(session).modelCreated(model) }
    assertTrue(registered.isEmpty())
  }

  @Test
  fun `the client's requests update, list, expand and rearrange actions in the request's context`() = runBlocking {
    // Reading the lazy property registers the platform timestamp provider, at most once across
    // tests, before requests carry timestamp models.
    providerRegistered
    BackendAsyncActionHost.getInstance(session).bind(model)
    val editorId = BackendFileEditorHost.getInstance(projectSession).register(ExampleFileEditor("Main.kt"))
    // A timestamp set whose status bar points at the registered editor, so the update sees Main.kt
    // as the current editor.
    val timestamps = ActionTimestampSetModel(listOf(StatusBarTimestampModel(editorId)))

    assertEquals(PresentationModel("editor: Main.kt", true, true), model.updateAction.startSuspending(AsyncActionUpdateRequest("Example.EditorName", timestamps)))
    // Without timestamps, or with an editor id never registered such as 999 below, the update sees
    // no editor and the text reads null.
    assertEquals(PresentationModel("editor: null", true, true), model.updateAction.startSuspending(AsyncActionUpdateRequest("Example.EditorName")))
    val unknownEditor = ActionTimestampSetModel(listOf(StatusBarTimestampModel(RdFileEditorId(999))))
    assertEquals(PresentationModel("editor: null", true, true), model.updateAction.startSuspending(AsyncActionUpdateRequest("Example.EditorName", unknownEditor)))
    // the hidden action is left out
    assertEquals(listOf("Example.Hello", "Example.EditorName"), ids(model.getChildren.startSuspending(AsyncActionUpdateRequest("Example.Group"))))
    // the cache kinds the expansion reads are hidden strings: nothing matches them
    val expanded = model.expandGroup.startSuspending(AsyncActionUpdateRequest("Example.Group"))
    assertTrue(expanded.presentations.isEmpty() && expanded.children.isEmpty() && expanded.inlineActions.isEmpty())
    val rearranged = model.rearrangeActions.startSuspending(AsyncActionRearrangeRequest("Example.Group", listOf("Example.Hello", "Example.EditorName")))
    assertTrue(rearranged.presentations.isEmpty())
    // An unknown action id, or asking for Example.Hello's children, fails the request with
    // IllegalStateException.
    assertThrows(IllegalStateException::class.java) { runBlocking { model.updateAction.startSuspending(AsyncActionUpdateRequest("No.Such")) } }
    assertThrows(IllegalStateException::class.java) { runBlocking { model.getChildren.startSuspending(AsyncActionUpdateRequest("Example.Hello")) } }
    // Makes the runBlocking body, and so the test, return Unit instead of the last call's value.
    Unit
  }

  @Test
  fun `an update session's caches under the hidden kinds give no models`() = runBlocking {
    val updateSession = SuspendingUpdateSessionImpl(DataContext.EMPTY)
    // Expanding the group fills the session's caches; only the presentation and children kinds are
    // visited.
    updateSession.expandedChildren(group)
    val kinds = ArrayList<String>()
    updateSession.visitCaches { _, kind, _ -> kinds += kind }
    assertEquals(setOf("presentation", "children"), kinds.toSet())
    // No cache the dump reads matches the visited kinds, so each of the three lists comes back
    // empty.
    val result = dumpUpdateSessionCaches(updateSession, session, BackendActionConverter(), BackendActionConverter.Options(session), group)
    assertEquals(Triple(emptyList<Any>(), emptyList<Any>(), emptyList<Any>()), result)
  }

  @Test
  fun `timestamps restore the status bar and the suggestion the client saw`() {
    val editor = ExampleFileEditor("Main.kt")
    val editorId = BackendFileEditorHost.getInstance(projectSession).register(editor)
    // getData gives a status bar for the project whose current editor is the one registered under
    // editorId; a null id gives one with no current editor.
    val statusBar = StatusBarTimestamp(projectSession, editorId).getData()!!
    assertSame(editor, statusBar.currentEditor)
    assertSame(projectSession.project, statusBar.project)
    assertNull(StatusBarTimestamp(projectSession, null).getData()!!.currentEditor)

    val suggestion = SuggestionHolder(PortForwardingSuggestion(8080))
    val id = UUID.randomUUID()
    // Registers the suggestion under a random id; a timestamp for any other id restores null.
    PortForwardingSessionUtils.sessionsMap[id] = suggestion
    assertSame(suggestion, SuggestionTimestamp(id).getData())
    assertNull(SuggestionTimestamp(UUID.randomUUID()).getData())

    // the plug-in's provider restores both kinds for the current client, and records a data context's status bar
    providerRegistered
    val provider = BackendActionTimestampProvider.EP.extensionList.single { it is BackendPlatformTimestampProvider }
    // createSet runs with the session's client id as current, so the provider resolves the models
    // for this client.
    val set = withClientId(session.clientId) { provider.createSet(ActionTimestampSetModel(listOf(StatusBarTimestampModel(editorId), SuggestionTimestampModel(id)))) }
    assertSame(suggestion, set.dataContext.getData("PortForwardingSuggestion"))
    assertSame(editor, (set.dataContext.getData(StatusBarTimestamp.NAME.name) as StatusBar).currentEditor)
    val fromContext = withClientId(session.clientId) { provider.createSet(set.dataContext) }
    // Building a set back from its data context yields the same timestamp models in the same
    // order.
    assertEquals(set.timestamps.map { it.model }, fromContext.timestamps.map { it.model })
  }

  /**
   * JUnit makes a new instance for each test, so the registration lives in the companion.
   */
  private companion object {
    /** The extension point is the application's: the provider is registered once. */
    val providerRegistered by lazy { BackendActionTimestampProvider.EP.registerExtension(BackendPlatformTimestampProvider()) }
  }
}
