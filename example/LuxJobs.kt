/*
 * Exercises the mirroring of Swing windows to a client; the file-level suppression lets the code
 * use sun.awt.AWTAccessor. MirroredFrame pairs a JFrame with an LxPanel model through a
 * LuxWindowAdapter. Each job builds such frames on the event thread through onEdt, drives either
 * the model or the frame, and prints what appears on the other side. The jobs cover moving,
 * resizing, binding to a LuxHostConnection and unbinding; client input fired on the model; which
 * components a LuxBackendLocalBeControlBinder accepts; and whether LuxFlushAwareAlarm can be
 * built. Each job works in a nested lifetime of the host session and terminates it last, after
 * disposing its frames.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxGraphicsConfigurationModel
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import sun.awt.AWTAccessor
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.EventQueue
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.peer.ComponentPeer
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel

/** A frame mirrored to a client's panel; the frame holds [content]. */
class MirroredFrame(lifetime: Lifetime, content: JComponent, name: String = "frame") {
  /**
   * The name is both the title and the component name, which windowInputJob reads back from a
   * focus event; the frame is 200x100 until the model sets a size.
   */
  val frame = JFrame(name).apply { this.name = name; contentPane.add(content, BorderLayout.CENTER); setSize(200, 100) }
  val model = LxPanel(name)
  /**
   * The adapter is created last, over a frame that already has its content and size.
   */
  val adapter = LuxWindowAdapter(lifetime, model, frame)
}

/** Runs [block] on the event thread and waits for it. */
fun <T> onEdt(block: () -> T): T {
  // On the event thread the block runs directly, since invokeAndWait called from that thread
  // throws an Error.
  if (EventQueue.isDispatchThread()) return block()
  var result: Result<T>? = null
  // runCatching keeps the block's exception so that it is rethrown on the calling thread as it is,
  // not wrapped in InvocationTargetException; result is always set before invokeAndWait returns.
  EventQueue.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/** A frame mirrored to the client: the model moves it, it reports back, binds to a connection and unbinds. */
fun mirrorWindowJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientAppSession(lifetime, ClientKind.CONTROLLER, ClientId("controller"))
  onEdt {
    val mirrored = MirroredFrame(lifetime, JLabel("mirrored"))
    val (frame, model, adapter) = Triple(mirrored.frame, mirrored.model, mirrored.adapter)
    // The client's side sets size, position and visibility on the model, and the print then shows
    // the frame's own values.
    model.size.set(LxSize(300, 150))
    model.position.set(LxPoint(40, 30))
    model.visible.set(true)
    println("client sets size, position, visibility: window ${frame.size.width}x${frame.size.height} at ${frame.location}, visible ${frame.isVisible}")
    frame.setLocation(60, 70)
    adapter.sendPositionToClientIfNeeded()
    frame.setSize(320, 160)
    // Validating before the size is sent lays the frame out at 320x160 first.
    frame.validate()
    adapter.sendSizeToClientIfNeeded(null)
    println("host moves and resizes it: model position ${model.position.valueOrNull}, preferred size ${model.preferredSize.valueOrNull}")
    // The connection gets its own nested lifetime, so ending it later in this block leaves the
    // job's lifetime running.
    val connectionLifetime = lifetime.createNested()
    val connection = LuxHostConnection(connectionLifetime, session)
    // Subscribed before binding, so frames flushed by the binding are printed.
    model.frames.advise(lifetime) { println("  frame flushed to the client: ${it.width}x${it.height}") }
    adapter.bindTo(connection)
    println("bound: ${adapter.isBound}, session ${adapter.session?.clientId?.value}, registered as ${adapter.luxId}: ${LuxHostService.getInstance().getAdapter(adapter.luxId) === adapter}, peer ${AWTAccessor.getComponentAccessor().getPeer<ComponentPeer>(frame).javaClass.simpleName}")
    // The client reports an 800x600 configuration with scale 2.0, and the back buffer's size is
    // printed after it.
    model.graphicsConfiguration.fire(LxGraphicsConfigurationModel(800, 600, 2.0))
    val backBuffer = adapter.getImageProxy()
    println("client's graphics configuration: window has ${frame.graphicsConfiguration}, back buffer ${backBuffer.getWidth(null)}x${backBuffer.getHeight(null)}")
    // This frame is never bound here; the print shows whether setting it visible from the model
    // bound it.
    val shown = MirroredFrame(lifetime, JLabel("shown by the client"), "shown")
    shown.model.visible.set(true)
    println("a window the client shows: visible ${shown.frame.isVisible}, bound ${shown.adapter.isBound} to ${shown.adapter.session?.clientId?.value}")
    shown.frame.dispose()
    // Repeats each call: bind while already bound, unbind twice, then bind again before the
    // connection ends; only the state after the first unbind is printed.
    adapter.bindTo(connection)
    adapter.unbind()
    println("unbound: ${adapter.isBound}")
    adapter.unbind()
    adapter.bindTo(connection)
    connectionLifetime.terminate()
    println("after the connection ended: bound ${adapter.isBound}")
    // After dispose, the print checks whether the service still finds an adapter under the same
    // id.
    adapter.dispose()
    println("disposed: registered ${LuxHostService.getInstance().getAdapter(adapter.luxId) != null}")
    frame.dispose()
  }
  lifetime.terminate()
}

/** The client's input reaches the mirrored window: a key, a press then a drag, focus naming another mirrored window, an input-method event. */
fun windowInputJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientAppSession(lifetime, ClientKind.CONTROLLER, ClientId("controller"))
  // The caret sits at offset 3, after "abc".
  val editor = EditorImpl(ExampleDocument("abc")).apply { caretModel.offset = 3 }
  val label = JLabel("target")
  val content = JPanel(BorderLayout()).apply { add(label, BorderLayout.NORTH); add(editor.contentComponent, BorderLayout.CENTER) }
  // Only this frame is shown and bound; other is never shown or bound and serves only as the
  // window named in the focus event.
  val mirrored = onEdt { MirroredFrame(lifetime, content).also { it.frame.isVisible = true } }
  val other = onEdt { MirroredFrame(lifetime, JLabel("other"), "other") }
  val connection = LuxHostConnection(lifetime, session)
  onEdt { mirrored.adapter.bindTo(connection) }
  val listener = object : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) = println("  pressed on '${(e.component as? JLabel)?.text}'")
    override fun mouseDragged(e: MouseEvent) = println("  dragged on '${(e.component as? JLabel)?.text}' at ${e.point}")
  }
  label.addMouseListener(listener)
  label.addMouseMotionListener(listener)
  mirrored.frame.addKeyListener(object : KeyAdapter() {
    override fun keyTyped(e: KeyEvent) = println("  key typed '${e.keyChar}' on the window")
  })
  onEdt {
    // A typed 'x' with an undefined key code and no modifiers.
    mirrored.model.events.fire(LxKeyEvent(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x', 0))
    // Mouse events are fired at the label's point (5, 5), converted into the frame's coordinates.
    val at = javax.swing.SwingUtilities.convertPoint(label, 5, 5, mirrored.frame)
    mirrored.model.events.fire(LxMouseEvent(LxMouseEventType.Pressed, at.x, at.y))
    mirrored.model.events.fire(LxMouseEvent(LxMouseEventType.Dragged, at.x + 100, at.y + 40))
    // The cursor is set on the frame, then the mouse moves over the label, and the print shows
    // which cursor the model holds.
    mirrored.frame.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    mirrored.model.events.fire(LxMouseEvent(LxMouseEventType.Moved, at.x, at.y))
    println("cursor the client shows over the window: ${mirrored.model.cursor.valueOrNull}")
    mirrored.model.events.fire(LxMouseEvent(LxMouseEventType.Exited, -1, -1))
    println("cursor after the mouse exits: ${mirrored.model.cursor.valueOrNull}")
    // The focus event is converted and dispatched directly, and the returned event is cast to
    // WindowEvent to read its opposite window.
    val focus = UnattendedHostEventHelper.convertAndDispatchLxEvent(session, LxWindowEvent(LxWindowEventType.GainedFocus, LxLuxWindowRef(other.adapter.luxId)), mirrored.frame)
    println("focus event: opposite window '${(focus as java.awt.event.WindowEvent).oppositeWindow?.name}'")
    // A focus request takes effect later, so the job sleeps off the event thread before sending
    // the input-method event.
    editor.contentComponent.requestFocus()
  }
  Thread.sleep(300)
  onEdt {
    // Input-method text "b" with selectPreviousCharacter set; the editor's selection is printed
    // after it.
    mirrored.model.events.fire(LxInputMethodEvent("b", selectPreviousCharacter = true))
    println("input method: editor selection ${editor.selectionModel.selectionStart}-${editor.selectionModel.selectionEnd}")
    // runCatching prints the exception that an anonymous LxEvent subclass causes, or null if there
    // is none.
    println("unknown event: ${runCatching { UnattendedHostEventHelper.convertAndDispatchLxEvent(session, object : com.jetbrains.rd.ide.model.LxEvent() {}, mirrored.frame) }.exceptionOrNull()}")
    mirrored.frame.dispose()
    other.frame.dispose()
  }
  lifetime.terminate()
}

/** Which components of a mirrored window the client gets as its own controls, and what binding one does. */
fun localComponentsJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientAppSession(lifetime, ClientKind.CONTROLLER, ClientId("controller"))
  val editor = EditorImpl(ExampleDocument("val x = 1"))
  val browser = JBCefBrowser().component
  val content = JPanel(BorderLayout()).apply { add(editor.component, BorderLayout.CENTER); add(browser, BorderLayout.SOUTH) }
  onEdt {
    val mirrored = MirroredFrame(lifetime, content)
    val binder = LuxBackendLocalBeControlBinder()
    // accept is asked about the whole panel, the editor's content component and the browser
    // component, each against the mirrored frame's adapter.
    for ((name, component) in listOf("plain panel" to content, "editor" to editor.contentComponent, "browser panel" to browser)) {
      println("$name: ${binder.accept(component, mirrored.adapter)}")
    }
    val dialogEditor = EditorImpl(ExampleDocument("in a dialog"))
    // A modal dialog owned by the frame, never shown and given its own adapter, tests an editor
    // inside a dialog.
    val dialog = JDialog(mirrored.frame, true).apply { contentPane.add(dialogEditor.contentComponent) }
    val inDialog = LuxWindowAdapter(lifetime, LxPanel("dialog"), dialog)
    println("editor in a modal dialog: ${binder.accept(dialogEditor.contentComponent, inDialog)}")
    val bindingLifetime = lifetime.createNested()
    // bind runs before bindTo, so the adapter has no session yet.
    println("binding without a session: ${binder.bind(bindingLifetime, editor.contentComponent, mirrored.adapter)}")
    val connection = LuxHostConnection(lifetime, session)
    mirrored.adapter.bindTo(connection)
    // Each local component is shown as its id and its control's class; the cast throws if a value
    // is not an LxLocalBeControl.
    println("bound window: local components ${mirrored.model.localComponents.keys.map { it.id to (mirrored.model.localComponents[it] as LxLocalBeControl).control.javaClass.simpleName }}, editor painting suppressed ${editor.isPaintingSuppressed}")
    mirrored.adapter.unbind()
    println("unbound: local components ${mirrored.model.localComponents.keys}, editor painting suppressed ${editor.isPaintingSuppressed}")
    dialog.dispose()
    mirrored.frame.dispose()
  }
  lifetime.terminate()
}

/** The flush watchdog reads its settings through a hidden method reference while its class loads: it cannot start. */
fun flushAlarmJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val adapter: LuxComponentAdapter = onEdt { MirroredFrame(lifetime, JLabel("x")).adapter }
  // The constructor's exception and its cause are printed; if construction succeeds, both print as
  // null.
  val result = runCatching { LuxFlushAwareAlarm(adapter) }.exceptionOrNull()
  println("flush watchdog: $result, caused by ${result?.cause}")
  onEdt { adapter.window.dispose() }
  lifetime.terminate()
}
