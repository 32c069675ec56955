/*
 * Exercises window mirroring, in which a Swing frame is paired through LuxWindowAdapter with a
 * protocol model whose properties and events the client drives. MirroredFrame builds the frame,
 * model and adapter on the EDT. Size, position and visibility flow from the model to the frame,
 * and position flows back through sendPositionToClientIfNeeded. Binding to a LuxHostConnection
 * starts frame flushing and registers local controls. Client input arrives as LxEvent objects on
 * model.events and is turned into AWT events, and UnattendedHostEventHelper can convert such
 * events directly.
 */
package com.jetbrains.rdserver.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxGraphicsConfigurationModel
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import example.ExampleDocument
import example.MirroredFrame
import example.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class LuxTest {
  private val lifetime = Lifetime.Eternal.createNested()
  private val session = ClientAppSession(lifetime, ClientKind.CONTROLLER, ClientId("controller"))
  /**
   * Every frame created through mirrored, so that end can dispose them.
   */
  private val frames = ArrayList<MirroredFrame>()

  @AfterEach
  fun end() {
    // Frames are disposed on the EDT, the thread Swing components belong to, and before the
    // session lifetime ends.
    onEdt { frames.forEach { it.frame.dispose() } }
    lifetime.terminate()
  }

  /**
   * Built on the EDT because Swing frames must be created there; the result is recorded for
   * disposal.
   */
  private fun mirrored(content: javax.swing.JComponent = JLabel("x"), name: String = "frame") = onEdt { MirroredFrame(lifetime, content, name) }.also { frames += it }

  @Test
  fun `the model moves the window, the window reports back, and binding follows the connection`() = onEdt {
    val (frame, model, adapter) = mirrored().let { Triple(it.frame, it.model, it.adapter) }
    model.size.set(LxSize(300, 150))
    model.position.set(LxPoint(40, 30))
    model.visible.set(true)
    assertEquals(Dimension(300, 150), frame.size)
    assertEquals(Point(40, 30), frame.location)
    assertTrue(frame.isVisible)
    frame.setLocation(60, 70)
    // The frame's own move reaches the model only through this call: the location 60,70 comes back
    // as LxPoint(60, 70).
    adapter.sendPositionToClientIfNeeded()
    assertEquals(LxPoint(60, 70), model.position.valueOrNull)

    val connectionLifetime = lifetime.createNested()
    val flushed = ArrayList<Int>()
    model.frames.advise(lifetime) { flushed += it.width }
    adapter.bindTo(LuxHostConnection(connectionLifetime, session))
    assertTrue(adapter.isBound)
    assertSame(session, adapter.session)
    // Binding flushes at least one frame to the client right away.
    assertTrue(flushed.isNotEmpty())
    // the client's graphics configuration reaches the window through its peer
    model.graphicsConfiguration.fire(LxGraphicsConfigurationModel(800, 600, 2.0))
    assertEquals(LuxGraphicsConfiguration(800, 600, 2.0), frame.graphicsConfiguration)
    // a window the client shows binds itself to the live connection
    val shown = mirrored(name = "shown")
    shown.model.visible.set(true)
    // This window was never bound by hand; showing it binds it to the connection that is already
    // live.
    assertTrue(shown.frame.isVisible && shown.adapter.isBound)
    adapter.unbind()
    assertFalse(adapter.isBound)
    adapter.bindTo(LuxHostConnection(connectionLifetime, session))
    // Ending the connection's lifetime unbinds the adapter without an explicit unbind.
    connectionLifetime.terminate()
    assertFalse(adapter.isBound)
    // The adapter stays registered with LuxHostService after it is unbound and is dropped only on
    // dispose.
    assertSame(adapter, LuxHostService.getInstance().getAdapter(adapter.luxId))
    adapter.dispose()
    assertNull(LuxHostService.getInstance().getAdapter(adapter.luxId))
  }

  @Test
  fun `the client's input reaches the window, a drag goes where the press went, and an unknown event fails`() {
    val label = JLabel("target")
    val editor = EditorImpl(ExampleDocument("abc")).apply { caretModel.offset = 3 }
    // The label sits at the top and the editor fills the rest, which gives a mouse target and a
    // focus target in one frame.
    val mirrored = mirrored(JPanel(BorderLayout()).apply { add(label, BorderLayout.NORTH); add(editor.contentComponent, BorderLayout.CENTER) })
    val other = mirrored(name = "other")
    val received = ArrayList<String>()
    onEdt {
      mirrored.frame.isVisible = true
      mirrored.adapter.bindTo(LuxHostConnection(lifetime, session))
      mirrored.frame.addKeyListener(object : KeyAdapter() {
        override fun keyTyped(e: KeyEvent) {
          received += "typed ${e.keyChar}"
        }
      })
      val mouse = object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
          received += "pressed"
        }
        override fun mouseDragged(e: MouseEvent) {
          received += "dragged on ${(e.component as JLabel).text}"
        }
      }
      label.addMouseListener(mouse)
      label.addMouseMotionListener(mouse)
      mirrored.model.events.fire(LxKeyEvent(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x', 0))
      // Client mouse coordinates are in frame space, so the point 5,5 inside the label is
      // converted to frame coordinates first.
      val at = SwingUtilities.convertPoint(label, 5, 5, mirrored.frame)
      mirrored.model.events.fire(LxMouseEvent(LxMouseEventType.Pressed, at.x, at.y))
      // The drag ends 100 and 60 pixels away from the press point, yet the listener still sees the
      // label as its component, because a drag goes where the press went.
      mirrored.model.events.fire(LxMouseEvent(LxMouseEventType.Dragged, at.x + 100, at.y + 60))
      mirrored.model.cursor.set(LxCursor(Cursor.HAND_CURSOR))
      // Leaving the window after the cursor was set to a hand resets the model's cursor to the
      // default one.
      mirrored.model.events.fire(LxMouseEvent(LxMouseEventType.Exited, -1, -1))
      assertEquals(LxCursor(Cursor.DEFAULT_CURSOR), mirrored.model.cursor.valueOrNull)
      // A GainedFocus event that names another window by its luxId resolves that id to its frame,
      // which becomes the opposite window.
      val focus = UnattendedHostEventHelper.convertAndDispatchLxEvent(session, LxWindowEvent(LxWindowEventType.GainedFocus, LxLuxWindowRef(other.adapter.luxId)), mirrored.frame)
      assertSame(other.frame, (focus as WindowEvent).oppositeWindow)
      editor.contentComponent.requestFocus()
    }
    // The pause lets the focus request made above take effect, since the input method event goes
    // to the focused editor.
    Thread.sleep(300)
    onEdt {
      // With the caret at 3 in abc, the composed text with the previous character selected leaves
      // the selection at 2 to 3.
      mirrored.model.events.fire(LxInputMethodEvent("b", selectPreviousCharacter = true))
      assertEquals(2 to 3, editor.selectionModel.selectionStart to editor.selectionModel.selectionEnd)
      // An event type that has no conversion fails rather than being dropped.
      assertThrows(IllegalStateException::class.java) {
        UnattendedHostEventHelper.convertAndDispatchLxEvent(session, object : LxEvent() {}, mirrored.frame)
      }
    }
    assertEquals(listOf("typed x", "pressed", "dragged on target"), received)
  }

  @Test
  fun `editors and browsers become the client's controls, with their painting suppressed while bound`() {
    val editor = EditorImpl(ExampleDocument("val x = 1"))
    val browser = JBCefBrowser().component
    val content = JPanel(BorderLayout()).apply { add(editor.component, BorderLayout.CENTER); add(browser, BorderLayout.SOUTH) }
    val mirrored = mirrored(content)
    onEdt {
      // accept decides per component. A plain panel is not taken, while an editor's content
      // component and a browser component are taken with their subtrees skipped.
      val binder = LuxBackendLocalBeControlBinder()
      assertEquals(AcceptBehavior.DO_NOT_ACCEPT, binder.accept(content, mirrored.adapter))
      assertEquals(AcceptBehavior.ACCEPT_SKIP_SUBTREE, binder.accept(editor.contentComponent, mirrored.adapter))
      assertEquals(AcceptBehavior.ACCEPT_SKIP_SUBTREE, binder.accept(browser, mirrored.adapter))
      val dialogEditor = EditorImpl(ExampleDocument("in a dialog"))
      val dialog = JDialog(mirrored.frame, true).apply { contentPane.add(dialogEditor.component) }
      // The same kind of editor, inside a dialog owned by the frame, is refused when offered with
      // the dialog's own adapter.
      assertEquals(AcceptBehavior.DO_NOT_ACCEPT, binder.accept(dialogEditor.contentComponent, LuxWindowAdapter(lifetime, LxPanel("dialog"), dialog)))
      dialog.dispose()

      mirrored.adapter.bindTo(LuxHostConnection(lifetime, session))
      // Binding turns the two accepted components into the model's local components and suppresses
      // the editor's painting; unbinding undoes both.
      assertEquals(2, mirrored.model.localComponents.size)
      assertTrue(editor.isPaintingSuppressed)
      mirrored.adapter.unbind()
      assertEquals(0, mirrored.model.localComponents.size)
      assertFalse(editor.isPaintingSuppressed)
    }
  }

  @Test
  fun `the flush watchdog cannot load, its settings being behind a hidden reference`() {
    val adapter = mirrored().adapter
    // The alarm's static initialization throws IllegalStateException, which the JVM wraps in
    // ExceptionInInitializerError.
    val error = assertThrows(ExceptionInInitializerError::class.java) { LuxFlushAwareAlarm(adapter) }
    assertTrue(error.cause is IllegalStateException)
  }
}
