/*
 * Checks how backend popups and balloons behave for local and remote (guest) clients. Each test
 * builds sessions on one nested lifetime that is ended after the test. Each test records listener
 * and callback calls as strings in a shared log and compares it with the expected order. Remote
 * popups and balloons are watched through the session's model host maps, activePopups and
 * beBalloons. An entry appears there on show, and removing it, or firing or setting values on it,
 * acts as the client closing, selecting or answering.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import example.activeFrame
import example.examplePopup
import example.showInContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JList

class PopupsTest {
  /**
   * Parent of every session made in a test; end() terminates it after each test, so sessions and
   * their registrations do not outlive the test.
   */
  private val lifetime = Lifetime.Eternal.createNested()
  /**
   * Shared record of listener and callback calls; tests compare it as a whole, so entries must
   * arrive in the expected order.
   */
  private val log = ArrayList<String>()

  @AfterEach
  fun end() = lifetime.terminate()

  /**
   * Client ids are named after the kind, e.g. ClientKind.GUEST gives ClientId("GUEST").
   */
  private fun session(kind: ClientKind) = ClientAppSession(lifetime, kind, ClientId(kind.name))

  @Test
  fun `a popup keeps its settings and takes the context it is shown in`() {
    val session = session(ClientKind.LOCAL)
    // This popup is only checked for its settings and never shown, so it adds nothing to the log.
    val popup = examplePopup(session) { log += it }
    assertEquals("Title", popup.settings.title.toString())
    assertEquals(Dimension(40, 20), popup.settings.minimumSize)
    assertFalse(popup.settings.requestFocus)
    assertTrue(popup.settings.isSpeedSearchAlwaysShown)
    // Each name gets a fresh popup shown through showInContext; the pair keeps the position
    // context the popup recorded and whether it became visible, in list order, so index 6 is the
    // mirrored case.
    val contexts = listOf("screen", "under", "center", "data", "editor", "focus", "mirrored").map { context ->
      examplePopup(session) { log += it }.also { showInContext(session, context, it) }.let { it.settings.context!! to it.isVisible }
    }
    assertEquals(BePopupPositionScreenPointContext(10, 20), contexts[0].first)
    assertEquals(BeComponentAnchor.BOTTOM_LEFT, (contexts[1].first as BePopupPositionComponentContext).point.componentAnchor)
    assertEquals(BeComponentAnchor.CENTER, (contexts[2].first as BePopupPositionComponentContext).point.componentAnchor)
    assertInstanceOf(BePopupPositionDataContextContext::class.java, contexts[3].first)
    assertInstanceOf(BePopupPositionEditorContext::class.java, contexts[4].first)
    assertInstanceOf(BePopupPositionFocusContext::class.java, contexts[5].first)
    // a component in a mirrored window is under direct transfer: the popup goes to the best location guessed for it
    assertInstanceOf(BePopupPositionScreenPointContext::class.java, contexts[6].first)
    assertTrue(contexts.all { it.second })
    // Seven shows with one "before shown" call each give exactly seven entries; a second call per
    // show, or one from the unshown popup above, would break this.
    assertEquals(List(7) { "listener: before shown" }, log)
  }

  @Test
  fun `a remote client's popup is registered until the client removes it, it is cancelled or disposed, each running the final runnable once`() {
    val session = session(ClientKind.GUEST)
    val popups = BackendPopupModelHost.getInstance(session).uiModel.activePopups
    val frame = activeFrame()
    for (end in listOf("client", "cancel", "dispose")) {
      log.clear()
      val popup = examplePopup(session) { log += it }
      showInContext(session, "window", popup)
      // single() also proves the previous loop round left no popup behind in the map.
      val id = popups.keys.single()
      assertInstanceOf(BePopupPositionActiveWindowContext::class.java, popups[id]!!.context)
      // The three endings: the client removes the model entry, or the backend cancels or disposes
      // the popup.
      when (end) {
        "client" -> popups.remove(id)
        "cancel" -> popup.cancel()
        else -> popup.dispose()
      }
      // The same three entries in this order for every ending, so the final runnable runs once and
      // after the closed listener; end names the failing round.
      assertEquals(listOf("listener: before shown", "listener: closed, ok false", "final runnable"), log, end)
      assertTrue(popups.keys.isEmpty() && !popup.isVisible && popup.isDisposed, end)
    }
    // The frame from activeFrame() is disposed on the event thread, and the test waits until that
    // is done.
    EventQueue.invokeAndWait { frame.dispose() }

    // A local popup is not looked up in the model map; the log is not cleared, so only its last
    // entry is read.
    val local = examplePopup(session(ClientKind.LOCAL)) { log += it }
    showInContext(local.settings.session, "screen", local)
    local.cancel()
    assertEquals("listener: closed, ok false", log.last())
    assertTrue(!local.isVisible && local.isDisposed)
  }

  @Test
  fun `a popup that reflects a host popup is shown by the host alone, centered in the current window or through show options`() {
    val handler = object : BackendBePopupReflectionHandler {
      override fun reflectedPopupWasShown(popup: BackendBeAbstractPopup, model: BeAbstractPopup) {
        log += "shown by the backend"
      }
    }
    val options = PopupShowOptionsBuilder(JLabel("owner")).withScreenPoint(Point(1, 2))
    // The two show paths under test: centered in the current window, and showImpl with a screen
    // point.
    for (show in listOf<(BackendBeAbstractPopup) -> Unit>({ it.showCenteredInCurrentWindow(Project("p")) }, { it.showImpl(options) })) {
      val popup = BackendBeAbstractPopup(BePopupSettings(session(ClientKind.LOCAL)), BeLuxPopupContentProvider(JLabel("content")), handler)
      show(popup)
      // Visible on both paths, yet no position context was recorded.
      assertTrue(popup.isVisible && popup.settings.context == null)
    }
    // The reflection handler was never called on either path.
    assertEquals(emptyList<String>(), log)
  }

  @Test
  fun `a chooser's popup reports the client's selection and chooses it on OK, not on cancel`() {
    val session = session(ClientKind.GUEST)
    val popups = BackendPopupModelHost.getInstance(session).uiModel.activePopups
    // Rows 1 and 2 end with OK and row 0 with CANCEL; each round selects a row on the client's
    // side, then closes with that result.
    for ((line, result) in listOf(1 to DialogResult.OK, 2 to DialogResult.OK, 0 to DialogResult.CANCEL)) {
      val builder = BackendBePopupChooserBuilder<String>(session, JList(arrayOf("one", "two", "three")))
      builder.setTitle("Choose")
      builder.setModalContext(true)
      builder.setItemSelectedCallback(Consumer<String> { log += "selected $it" })
      builder.setItemChosenCallback(Consumer<String> { log += "chosen $it" })
      val popup = builder.createPopup() as BackendBeAbstractPopup
      assertEquals("Choose", popup.settings.title.toString())
      assertTrue(popup.isModalContext)
      popup.showInScreenCoordinates(JLabel("owner"), Point())
      val id = popups.keys.single()
      (popups[id]!!.content as BeTreeGrid).fakeRoot.children[line].isSelected.set(true)
      // The result is set before the entry is removed, which closes the popup; the expected log
      // shows chosen only for OK rounds.
      popups[id]!!.result.set(result)
      popups.remove(id)
    }
    // Trace: row 1 gives selected two and chosen two, row 2 gives the same for three, and row 0
    // with CANCEL gives only selected one.
    assertEquals(listOf("selected two", "chosen two", "selected three", "chosen three", "selected one"), log)
  }

  @Test
  fun `a balloon reaches the client at its point, closes once when the client hides it, and a fake one is not shown`() {
    val session = session(ClientKind.GUEST)
    val balloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
    val balloon = RdBalloon(session, RdBalloonSettings(JLabel("Saved"), "Note"))
    balloon.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) {
        log += "closed ${event.isOk}"
      }
    })
    balloon.show(RelativePoint(JLabel("owner"), Point(5, 6)), Balloon.Position.below)
    // Not faded out while shown; after the client hides it, wasFadedOut turns true.
    assertFalse(balloon.wasFadedOut())
    val model = balloons[balloons.keys.single()]!!
    // The RelativePoint's (5, 6) and Balloon.Position.below reach the model as a screen-point
    // context with position Below.
    assertEquals(BePopupPositionScreenPointContext(5, 6, com.jetbrains.rd.ide.model.BePopupPosition.Below), model.context.value)
    assertEquals("Note", model.settings.title)
    // The client hides it with result true, which the listener sees as isOk.
    model.hideWithResult.fire(true)
    // A backend hide after the client's hide must not close it again: the log keeps one entry.
    balloon.hide()
    assertEquals(listOf("closed true"), log)
    assertTrue(balloons.keys.isEmpty() && balloon.isDisposed() && balloon.wasFadedOut())

    val fake = RdBalloon(session, RdBalloonSettings(JLabel("fake").apply { putClientProperty(InfoAndProgressPanel.FAKE_BALLOON, true) }))
    fake.show(RelativePoint(JLabel("owner"), Point()), Balloon.Position.above)
    // The flagged balloon neither fades in nor gets a model entry.
    assertFalse(fake.wasFadedIn())
    assertTrue(balloons.keys.isEmpty())
  }
}
