/*
 * Shows backend popups, choosers and balloons for a client session and watches the client's side
 * through the BackendPopupModelHost ui model. examplePopup builds a label popup with its setters
 * called and a reporting listener, and showInContext shows it through one showing method per
 * context. popupJob loops over every context, then ends one more popup the way the input says.
 * chooserJob plays a client choosing rows, and balloonJob shows a balloon and hides it from the
 * client. The client's actions are written into the model: setting selection and result, removing
 * entries from activePopups, or firing hideWithResult.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.BackendBePopupChooserBuilder
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import com.jetbrains.rd.ui.bindable.ConverterStorage
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Point
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList

/** A popup of a label for [session], with its setters called and a listener that reports. */
fun examplePopup(session: ClientAppSession, log: (String) -> Unit = ::println): BackendBeAbstractPopup {
  val popup = BackendBeAbstractPopup(BePopupSettings(session), BeLuxPopupContentProvider(JLabel("content")))
  popup.setAdText("an ad", 0)
  popup.setCaption("Title")
  popup.setRequestFocus(false)
  popup.setMinimumSize(Dimension(40, 20))
  popup.setSpeedSearchEmptyText("nothing found")
  popup.setSpeedSearchAlwaysShown()
  // The final runnable and the listener report through log, which defaults to println.
  popup.setFinalRunnable { log("final runnable") }
  popup.addListener(object : JBPopupListener {
    override fun beforeShown(event: LightweightWindowEvent) = log("listener: before shown")
    override fun onClosed(event: LightweightWindowEvent) = log("listener: closed, ok ${event.isOk}")
  })
  return popup
}

/** Shows a popup in each kind of context, for [session]. */
fun showInContext(session: ClientAppSession, context: String, popup: BackendBeAbstractPopup) {
  // Each call makes a new owner label, outside any window unless the context is "mirrored".
  val owner = JLabel("owner")
  when (context) {
    "screen" -> popup.showInScreenCoordinates(owner, Point(10, 20))
    "under" -> {
      // For "under" and "center", the owner is first stored in the session's ConverterStorage with
      // a new object, for the session's lifetime.
      ConverterStorage.getInstance(session).storeComponent(owner, Any(), session.lifetime)
      popup.showUnderneathOf(owner)
    }
    "center" -> {
      ConverterStorage.getInstance(session).storeComponent(owner, Any(), session.lifetime)
      popup.showInCenterOf(owner)
    }
    "data" -> popup.showInBestPositionFor(DataManager.getInstance().getDataContext(owner))
    "mirrored" -> {
      // The owner goes into a mirrored frame on the event thread before its data context is asked
      // for.
      onEdt { MirroredFrame(session.lifetime, owner) }
      popup.showInBestPositionFor(DataManager.getInstance().getDataContext(owner))
    }
    "editor" -> {
      val editor = ExampleEditor("fun main() {}")
      // The editor is registered with the document and editor hosts, as in editorStatesJob.
      BackendEditorHost.getInstance(session).register(editor, BackendDocumentHost.getInstance(session).register(editor.document))
      popup.showInBestPositionFor(editor)
    }
    "focus" -> popup.showInFocusCenter()
    "point" -> popup.show(RelativePoint(owner, Point(3, 4)))
    "window" -> popup.showCenteredInCurrentWindow(Project("example"))
  }
}

/**
 * Input: "local" or "remote" (a guest), then how it ends: "client" (the client removes it), "cancel" or "dispose".
 * A popup shown in each context, then ended.
 */
fun popupJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  // Anything but "remote", including no argument, gives a local session.
  val session = ClientAppSession(lifetime, if (args.firstOrNull() == "remote") ClientKind.GUEST else ClientKind.LOCAL, ClientId("client"))
  val uiModel = BackendPopupModelHost.getInstance(session).uiModel
  // The active frame is made before any popup so that the "window" context finds a current window;
  // it is disposed at the end.
  val frame = activeFrame()
  for (context in listOf("screen", "under", "center", "data", "mirrored", "editor", "focus", "point", "window")) {
    val popup = examplePopup(session)
    showInContext(session, context, popup)
    println("$context: context ${popup.settings.context}, visible ${popup.isVisible}, client's popups ${uiModel.activePopups.keys}")
    // Disposed in each round, so each context gets its own popup.
    popup.dispose()
  }
  val popup = examplePopup(session)
  println("settings: title '${popup.settings.title}', ad '${popup.settings.adText}', request focus ${popup.settings.requestFocus}, " +
          "minimum ${popup.settings.minimumSize}, empty text '${popup.settings.speedSearchEmptyText}', speed search ${popup.settings.isSpeedSearchAlwaysShown}, " +
          "persistent ${popup.isPersistent}, caption '${(popup.title as? com.intellij.ui.TitlePanel)?.text}'")
  showInContext(session, "screen", popup)
  // The last key is taken as this popup's; with no key, id is null and the "client" branch does
  // nothing.
  val id = uiModel.activePopups.keys.lastOrNull()
  // No second argument means "client".
  when (args.getOrElse(1) { "client" }) {
    "client" -> id?.let { println("the client removes popup $it"); uiModel.activePopups.remove(it) }
    "cancel" -> popup.cancel()
    "dispose" -> popup.dispose()
  }
  println("after: visible ${popup.isVisible}, disposed ${popup.isDisposed}, client's popups ${uiModel.activePopups.keys}")
  EventQueue.invokeAndWait { frame.dispose() }
  lifetime.terminate()
}

/** A shown frame, once it is the active window (the current window a popup can center in). */
fun activeFrame(): JFrame {
  val frame = JFrame("current").apply { setSize(200, 100) }
  EventQueue.invokeAndWait { frame.isVisible = true; frame.toFront() }
  // Polls isActive up to 50 times, sleeping 100 ms while the frame is inactive, so it waits about
  // 5 s at most and returns the frame even if it never became active.
  repeat(50) { if (!frame.isActive) Thread.sleep(100) }
  return frame
}

/**
 * A chooser over three items, with a title, a modal context and callbacks, shown to a guest: the client selects the second
 * item and closes with OK, then the third with OK, then the first and cancels.
 */
fun chooserJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest"))
  val uiModel = BackendPopupModelHost.getInstance(session).uiModel
  // Rounds as (row, result): row 1 with OK, row 2 with OK, row 0 with CANCEL.
  for ((line, result) in listOf(1 to DialogResult.OK, 2 to DialogResult.OK, 0 to DialogResult.CANCEL)) {
    val builder = BackendBePopupChooserBuilder<String>(session, JList(arrayOf("one", "two", "three")))
    builder.setTitle("Choose")
    builder.setModalContext(true)
    builder.setItemSelectedCallback(Consumer<String> { println("selected: $it") })
    builder.setItemChosenCallback(Consumer<String> { println("chosen: $it") })
    val popup = builder.createPopup() as BackendBeAbstractPopup
    if (line == 1) println("popup: ${popup.javaClass.simpleName}, title '${popup.settings.title}', modal ${popup.isModalContext}, content ${popup.content.javaClass.simpleName}")
    popup.showInScreenCoordinates(JLabel("owner"), Point(0, 0))
    // last() takes the newest key as this popup's and throws if there is none.
    val id = uiModel.activePopups.keys.last()
    val model = uiModel.activePopups[id]!!
    // The client's side then acts in order: it selects the row under the grid's fakeRoot, sets the
    // result, then removes the popup from the model.
    println("the client selects line $line and closes the popup with $result")
    (model.content as BeTreeGrid).fakeRoot.children[line].isSelected.set(true)
    model.result.set(result)
    uiModel.activePopups.remove(id)
  }
  lifetime.terminate()
}

/** A balloon shown at a point, then hidden by the client; a fake balloon is not shown. */
fun balloonJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest"))
  val balloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  val balloon = RdBalloon(session, RdBalloonSettings(JLabel("Saved"), "Note"))
  balloon.addListener(object : JBPopupListener {
    override fun beforeShown(event: LightweightWindowEvent) = println("listener: before shown")
    override fun onClosed(event: LightweightWindowEvent) = println("listener: closed, ok ${event.isOk}")
  })
  balloon.show(RelativePoint(JLabel("owner"), Point(5, 6)), Balloon.Position.below)
  // Lists each balloon's settings and context as the client holds them, with the fade flags.
  println("client's balloons: ${balloons.keys.map { balloons[it]!!.let { b -> "${b.settings} at ${b.context.value}" } }}, shown ${balloon.wasFadedIn()}, faded out ${balloon.wasFadedOut()}")
  // The first balloon in the model hides itself with result true, as the client would.
  balloons[balloons.keys.first()]!!.hideWithResult.fire(true)
  println("after the client hides it: client's balloons ${balloons.keys}, disposed ${balloon.isDisposed()}, faded out ${balloon.wasFadedOut()}")
  // hide is called again after the client has already hidden the balloon.
  balloon.hide()
  // The content's FAKE_BALLOON property is true; the print shows whether showing it reached the
  // model.
  val fake = RdBalloon(session, RdBalloonSettings(JLabel("fake").apply { putClientProperty(InfoAndProgressPanel.FAKE_BALLOON, true) }))
  fake.show(RelativePoint(JLabel("owner"), Point(0, 0)), Balloon.Position.above)
  println("fake balloon shown ${fake.wasFadedIn()}, client's balloons ${balloons.keys}")
  lifetime.terminate()
}
