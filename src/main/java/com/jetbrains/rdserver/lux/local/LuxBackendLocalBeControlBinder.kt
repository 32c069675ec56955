/*
 * Decides which Swing components inside a Lux-hosted window are bound as backend controls, and
 * performs that binding. `accept` classifies each component first: editors, consoles, JCEF browser
 * panels and components the transfer manager calls well controllable are taken whole, and all
 * others are refused. `bind` then converts an accepted component with `toBeModel` under the
 * adapter's session. It suppresses local painting for as long as the binding lifetime lives and
 * returns the component to host. The companion holds lazily filled string tables used only for log
 * messages.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dialog
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

internal class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  companion object {
    /**
     * Filled once when the class is initialised, and read-only afterwards.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache of decoded text with one slot per entry of `encodedStrings`, so slots must fall in
     * 0..14.
     */
    private val decodedStrings = arrayOfNulls<String>(15)
    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

    // Per-string key offsets, selected by the first character of an encoded string
    private val keyShifts = intArrayOf(
      25, 218, 228, 7, 132, 150, 221, 104, 89, 133, 139, 239, 227, 33, 216, 178,
      80, 187, 148, 24, 106, 5, 252, 38, 162, 242, 197, 123, 102, 201, 245, 27,
      182, 185, 119, 53, 224, 203, 253, 175, 219, 26, 153, 69, 214, 16, 151, 177,
      63, 164, 60, 9, 28, 111, 8, 229, 94, 207, 179, 248, 92, 32, 194, 110,
      90, 83, 6, 183, 108, 41, 88, 2, 171, 234, 1, 85, 121, 209, 206, 50,
      77, 251, 98, 222, 65, 21, 118, 79, 109, 87, 13, 91, 220, 62, 135, 124,
      57, 217, 30, 142, 75, 189, 68, 180, 199, 81, 146, 31, 15, 59, 202, 52,
      78, 95, 36, 67, 117, 213, 167, 96, 20, 160, 181, 131, 120, 129, 254, 193,
      241, 141, 126, 211, 58, 168, 158, 244, 12, 165, 74, 137, 40, 19, 163, 233,
      136, 71, 45, 134, 232, 47, 223, 149, 42, 11, 152, 225, 14, 0, 156, 29,
      70, 97, 208, 107, 140, 188, 113, 205, 35, 93, 48, 174, 235, 191, 190, 246,
      128, 166, 196, 82, 46, 186, 3, 10, 210, 204, 155, 231, 249, 212, 122, 55,
      105, 56, 147, 157, 4, 130, 230, 116, 192, 195, 101, 54, 61, 51, 34, 143,
      99, 43, 23, 49, 154, 170, 138, 18, 255, 114, 250, 72, 103, 247, 238, 176,
      84, 17, 73, 172, 86, 100, 159, 215, 127, 39, 240, 145, 169, 184, 173, 44,
      144, 236, 76, 198, 64, 22, 237, 66, 200, 37, 115, 243, 125, 112, 161, 226
    )

    // Splits the packed string data into length-prefixed chunks and unmasks each one
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(15)
      val charKeys = intArrayOf(113, 50, 77, 111, 85, 111, 104)
      var count = 0
      var data = ""
      var chunkLength = 14
      var offset = -1
      var seed = 99
      var lastPart = false
      // Each pass skips a one-character length prefix at `offset`, then unmasks `chunkLength`
      // characters starting there.
      while (data.isNotEmpty()) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the seed combined with one of seven keys, chosen by its
          // position within the chunk.
          chars[i] = (chars[i].code xor (seed xor charKeys[i % 7])).toChar()
          i++
        } while (i < chars.size)
        result[count++] = String(chars).intern()
        offset += chunkLength
        // The character right after a chunk gives the length of the next chunk. Once the data runs
        // out, one more part is read with a new seed, and then the loop stops.
        if (offset < data.length) {
          chunkLength = data[offset].code
        } else if (!lastPart) {
          data = ""
          chunkLength = 2
          offset = -1
          seed = 2
          lastPart = true
        } else {
          break
        }
      }
      return result
    }

    private fun decodeString(selector: Int, salt: Int, key: Int): String {
      // Only the low 16 bits count, so callers must pass selector and key values whose XOR with
      // the constant lands inside the 15-entry arrays.
      val slot = (selector xor key xor 0x3699) and 0xffff
      // Missing or empty entries return an empty string and are not cached.
      if (encodedStrings[slot].isNullOrEmpty()) return ""
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first character picks the shift from the table.
        val shift = keyShifts[chars[0].code and 0xff]
        val mixed = salt xor key
        // The even-position key comes from the low byte of `salt xor key`, and the odd-position
        // key from the next byte. Each is reduced by the shift and wrapped into 0..255; for
        // example, 10 - 25 = -15 becomes 241.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 (1 becomes 32), then mixes in the just-decoded
            // character. This makes each key depend on all earlier characters of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Decoded once per slot, and later calls return the cached value.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * Checks run cheapest-first and the first failing one rejects the editor: a forbidden editor, a
   * diff editor, a settings window, a modal owner chain, or an enclosing scroll pane.
   */
  private fun shouldAcceptEditor(comp: EditorComponentImpl, luxAdapter: LuxComponentAdapter): Boolean {
    val editor = comp.editor
    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) {
      return false
    }
    if (editor.editorKind == EditorKind.DIFF) {
      return false
    }
    // True only when the root pane's property equals `true`. Windows without a root pane, or with
    // the property missing, count as not being settings windows.
    val isSettingsWindow = (luxAdapter.window as? RootPaneContainer)?.rootPane
      ?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
    if (isSettingsWindow) {
      return false
    }
    if (isWindowOrItsAncestorModal(luxAdapter.window)) {
      return false
    }
    if (isInsideScrollPane(comp.editor.component)) {
      return false
    }
    return true
  }

  private fun shouldAcceptComponent(comp: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(comp)
  }

  private fun isInsideScrollPane(comp: Component): Boolean {
    // Walks the parent chain; any `JScrollPane` on the way to the root makes this true.
    return TreeTraverse.pathToRoot(comp) { it.parent }.any { it is JScrollPane }
  }

  /**
   * The first matching rule wins, and every accepted case returns the same `ACCEPT_SKIP_SUBTREE`
   * result.
   */
  override fun accept(comp: JComponent, luxAdapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    if (RemoteTransferUIManager.isWellBeControlizable(comp)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    if (comp is ConsoleViewImpl && shouldAcceptComponent(comp)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    if (comp is EditorComponentImpl && shouldAcceptEditor(comp, luxAdapter)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    // Browser panels are accepted with no further checks.
    if (comp is JBCefBrowser.MyPanel) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
  }

  override fun bind(
    lifetime: Lifetime,
    comp: JComponent,
    luxAdapter: LuxComponentAdapter,
  ): LuxBackendLocalBinder.BindingInfo? {

    val session = luxAdapter.session
    // Without a session nothing can be converted, so the failure is logged along with the adapter
    // and no binding is returned.
    if (session == null) {
      logger.error(decodeString(-476177310 - 38376, 476177310 + 14106, 74349702656228L.toInt()) + luxAdapter)
      return null
    }
    // The conversion is tied to `lifetime`, the same lifetime that later ends the painting
    // suppression.
    val beControl = comp.toBeModel(
      TrackOptions(
        activeSession = session,
        conversionContext = BeConversionContext.LUX,
      ),
      lifetime
    )
    suppressPainting(comp, lifetime)
    val component = getHostComponent(comp)
    return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(beControl), component)
  }

  private fun suppressPainting(comp: JComponent, lifetime: Lifetime) {
    when (comp) {
      is EditorComponentImpl -> {
        suppressEditorPainting(comp.editor, lifetime)
        return
      }
      is LanguageConsoleImpl -> {
        suppressEditorPainting(comp.editor as EditorImpl, lifetime)
        suppressEditorPainting(comp.consoleEditor as EditorImpl, lifetime)
        return
      }
      is ConsoleViewImpl -> {
        suppressEditorPainting(comp.editor as EditorImpl, lifetime)
        return
      }
      is JBCefBrowser.MyPanel -> {
        return
      }
    }
    // Any other component is not suppressed; it is only checked, and a warning is logged when it
    // is not painted quickly.
    val painted = RemoteTransferUIManager.isPaintedQuickly(comp)
    if (!painted) logger.warn(decodeString(2003142810 - 16313, -2003142810 - -5577, 100435518389875L.toInt()) + comp)
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // If the lifetime is alive, painting is turned off now and turned back on when the lifetime
    // terminates. If it has already ended, neither step runs.
    lifetime.bracketIfAlive(
      { editor.suppressPainting(true) },
      { editor.suppressPainting(false) }
    )
  }

  private fun getHostComponent(comp: JComponent): JComponent {
    when (comp) {
      is EditorComponentImpl -> return comp.editor.scrollPane
    }
    return comp
  }

  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    val dialog = window as? Dialog
    if (dialog != null && dialog.isModal) {
      return true
    }
    // Recurses up the owner chain and returns false at the first window without an owner.
    val parent = window.owner ?: return false
    return isWindowOrItsAncestorModal(parent)
  }
}
