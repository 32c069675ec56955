/*
 * Checks that getEditorStates, asked for two registered editors, fails with an
 * IllegalStateException carrying a fixed message and still closes the patch session it opened. The
 * test registers each editor's document with the document host, then the editor itself, and
 * confirms the lookups from id to editor and from editor to id. It records the engine's session
 * events to observe the open and the close.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.requests.getEngine
import example.ExampleEditor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class EditorStatesTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val session = ClientAppSession(lifetime, ClientKind.GUEST)

  @AfterEach
  fun end() = lifetime.terminate()

  @Test
  fun `the initial states stop at the hidden logger reference, closing their patch session and rethrowing`() {
    val engine = session.getEngine() as RdPatchEngine
    val events = ArrayList<String>()
    engine.sessionEvents.advise(lifetime) { events += it }
    val editors = listOf(ExampleEditor("fun main() {}"), ExampleEditor("val x = 1"))
    // Each editor is registered after its document, because the editor host's register receives
    // what the document host's register returned for that document.
    val ids = editors.map { BackendEditorHost.getInstance(session).register(it, BackendDocumentHost.getInstance(session).register(it.document)) }
    assertSame(editors[1], BackendEditorHost.getInstance(session).tryGetSynchronizer(ids[1])!!.editor)
    assertEquals(ids[0], BackendEditorHost.textControlIdForSession(editors[0], session))

    val e = assertThrows(IllegalStateException::class.java) { runBlocking { getEditorStates(session, ids) } }
    assertEquals("The hidden method reference -7817122995465355673 cannot be resolved", e.message)
    // The close event that follows the open event, together with hasActivePatch being false, shows
    // that the patch session does not stay open when the states fail.
    assertEquals(listOf("opened ", "closed "), events)
    assertFalse(engine.hasActivePatch)
  }
}
