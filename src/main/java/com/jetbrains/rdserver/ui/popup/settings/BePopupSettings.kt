/*
 * Holds the settings of one backend popup for a client session, and turns a content provider into
 * the model that client shows. A popup's builder fills the fields, and a content provider can
 * adjust them through its modifySettings. getBeModel then converts the provider's initial content
 * for the session and binds the provider to the resulting model. The provider follows the client's
 * model only after that call.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import java.awt.Component
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent

/** What a backend popup is for [session]'s client: what its builder and the popup set, and where it goes. */
class BePopupSettings(val session: ClientAppSession) {
  class TitleIcon(val regular: Icon? = null, val inactive: Icon? = null)

  /**
   * Copy-on-write, so the list can be iterated while listeners are added or removed; entries may
   * be null.
   */
  val popupListeners = CopyOnWriteArrayList<JBPopupListener?>()
  var title: RdRichText? = null
  val titleIcon = TitleIcon()
  var adText: String? = null
  var modal = false
  /**
   * Read-only view of modal; getBeModel passes it to the client's model as the modal flag.
   */
  val isModal: Boolean get() = modal
  var requestFocus = true
  var focusable = true
  var resizable = false
  var movable = false
  var minimumSize: Dimension? = null
  var size: Dimension? = null
  var speedSearchEmptyText: String? = null
  var isSpeedSearchAlwaysShown = false
  var cancelOnClickOutside = true
  var cancelOnOtherWindowOpen = false
  var cancelOnWindowDeactivation = true
  var cancelKeyEnabled = true
  var cancelCallback: Computable<Boolean>? = null
  var pinCallback: Processor<in JBPopup>? = null
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation = false
  var footer: JComponent? = null
  var leftToolbarComponent: Component? = null
  var rightToolbarComponent: ActiveComponent? = null
  var context: BePopupPositionContext? = null
  var owner: Component? = null
  /** The result the popup closes with when the client removes it. */
  var ok = false

  /**
   * Converts plain text to rich text; until this or a direct assignment sets it, title stays null
   * and getBeModel passes a null title text.
   */
  fun setTitle(title: String) {
    this.title = title.toRichAttributedText()
  }

  /** The popup as the client shows it: its content converted, with these settings; it lives as long as [lifetime]. */
  fun getBeModel(lifetime: Lifetime, popup: BackendBeAbstractPopup, contentProvider: BePopupContentProvider): BeAbstractPopup {
    // The content is converted in the popup conversion context for this session, on the same
    // lifetime as the model it goes into.
    val content = contentProvider.getInitialContent().toBeModel(TrackOptions(session, preferredConverterContext = BeConversionContext.POPUP), lifetime)
    // Of these settings, this call puts only context, the title's text and the modal flag into the
    // model; bind runs before the model is returned, so the provider follows the client's result
    // from the start.
    return BeAbstractPopup(content, context, title?.getText(), isModal).also { contentProvider.bind(it, lifetime) }
  }
}
