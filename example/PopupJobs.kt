package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.BackendBePopupChooserBuilder
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import com.jetbrains.rd.ui.bindable.ConverterStorage
import java.awt.Dimension
import java.awt.Point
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
  popup.setFinalRunnable { log("final runnable") }
  popup.addListener(object : JBPopupListener {
    override fun beforeShown(event: LightweightWindowEvent) = log("listener: before shown")
    override fun onClosed(event: LightweightWindowEvent) = log("listener: closed, ok ${event.isOk}")
  })
  return popup
}

/** Shows a popup in each kind of context, for [session]. */
fun showInContext(session: ClientAppSession, context: String, popup: BackendBeAbstractPopup) {
  val owner = JLabel("owner")
  when (context) {
    "screen" -> popup.showInScreenCoordinates(owner, Point(10, 20))
    "under" -> {
      ConverterStorage.getInstance(session).storeComponent(owner, Any(), session.lifetime)
      popup.showUnderneathOf(owner)
    }
    "center" -> {
      ConverterStorage.getInstance(session).storeComponent(owner, Any(), session.lifetime)
      popup.showInCenterOf(owner)
    }
    "data" -> popup.showInBestPositionFor(DataManager.getInstance().getDataContext(owner))
    "editor" -> {
      val editor = ExampleEditor("fun main() {}")
      BackendEditorHost.getInstance(session).register(editor, BackendDocumentHost.getInstance(session).register(editor.document))
      popup.showInBestPositionFor(editor)
    }
    "focus" -> popup.showInFocusCenter()
    "point" -> popup.show(RelativePoint(owner, Point(3, 4)))
  }
}

/**
 * Input: "local" or "remote" (a guest), then how it ends: "client" (the client removes it), "cancel" or "dispose".
 * A popup shown in each context, then ended.
 */
fun popupJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientAppSession(lifetime, if (args.firstOrNull() == "remote") ClientKind.GUEST else ClientKind.LOCAL, ClientId("client"))
  val uiModel = BackendPopupModelHost.getInstance(session).uiModel
  for (context in listOf("screen", "under", "center", "data", "editor", "focus", "point")) {
    val popup = examplePopup(session)
    showInContext(session, context, popup)
    println("$context: context ${popup.settings.context}, visible ${popup.isVisible}, client's popups ${uiModel.activePopups.keys}")
    popup.dispose()
  }
  val popup = examplePopup(session)
  println("settings: title '${popup.settings.title}', ad '${popup.settings.adText}', request focus ${popup.settings.requestFocus}, " +
          "minimum ${popup.settings.minimumSize}, empty text '${popup.settings.speedSearchEmptyText}', speed search ${popup.settings.isSpeedSearchAlwaysShown}, " +
          "persistent ${popup.isPersistent}, caption '${(popup.title as? com.intellij.ui.TitlePanel)?.text}'")
  showInContext(session, "screen", popup)
  val id = uiModel.activePopups.keys.lastOrNull()
  when (args.getOrElse(1) { "client" }) {
    "client" -> id?.let { println("the client removes popup $it"); uiModel.activePopups.remove(it) }
    "cancel" -> popup.cancel()
    "dispose" -> popup.dispose()
  }
  println("after: visible ${popup.isVisible}, disposed ${popup.isDisposed}, client's popups ${uiModel.activePopups.keys}")
  lifetime.terminate()
}

/** A chooser over three items, with a title, a modal context and a chosen callback; the client chooses the second. */
fun chooserJob(host: Host, args: List<String>) {
  val lifetime = host.session.lifetime.createNested()
  val session = ClientAppSession(lifetime, ClientKind.GUEST, ClientId("guest"))
  val list = JList(arrayOf("one", "two", "three"))
  val builder = BackendBePopupChooserBuilder<String>(session, list)
  builder.setTitle("Choose")
  builder.setModalContext(true)
  builder.setItemChosenCallback(com.intellij.util.Consumer<String> { println("chosen: $it") })
  val popup = builder.createPopup() as BackendBeAbstractPopup
  println("popup: ${popup.javaClass.simpleName}, title '${popup.settings.title}', modal ${popup.isModalContext}, content ${popup.content.javaClass.simpleName}")
  list.selectedIndex = 1
  (popup.popupContentProvider as BeListPopupContentProvider<*>).chooseSelected()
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
  println("client's balloons: ${balloons.keys.map { balloons[it]!!.let { b -> "${b.settings} at ${b.context.value}" } }}, shown ${balloon.wasFadedIn()}")
  balloons[balloons.keys.first()]!!.hideWithResult.fire(true)
  println("after the client hides it: client's balloons ${balloons.keys}, disposed ${balloon.isDisposed()}")
  balloon.hide()
  val fake = RdBalloon(session, RdBalloonSettings(JLabel("fake").apply { putClientProperty(InfoAndProgressPanel.FAKE_BALLOON, true) }))
  fake.show(RelativePoint(JLabel("owner"), Point(0, 0)), Balloon.Position.above)
  println("fake balloon shown ${fake.wasFadedIn()}, client's balloons ${balloons.keys}")
  lifetime.terminate()
}
