/*
 * Turns LX events from a client session into AWT events aimed at a given window and dispatches
 * them through IdeEventQueue. Before dispatch, each kind of event gets its own side effect: window
 * focus events update the toolkit's focused-window peer, mouse events update the mouse info peer
 * and can refresh the cursor, and input method events can select the character before the caret.
 * Window references inside LX window events are resolved to concrete windows by their reference
 * type. Log and error texts come from a small string table that is built when the object
 * initializes and decoded lazily through decryptString.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.impl.FocusManagerImpl
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rdserver.lux.awt.peer.LuxWindowPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import java.awt.AWTEvent
import java.awt.Window
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import javax.swing.text.JTextComponent
import sun.awt.AWTAccessor

internal object UnattendedHostEventHelper {
  /**
   * Table of packed strings filled by init; decryptString indexes it directly.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Per-index cache of decoded strings, the same size as encryptedStrings; a slot stays null until
   * decryptString first decodes that entry.
   */
  private val decryptedStrings: Array<String?>

  init {
    // Decodes the packed string table; after the first chunk every chunk is prefixed by its length
    val decoded = arrayOfNulls<String>(14)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 7
    var offset = -1
    var xorKey = 96
    var lastPart = false
    // Each pass reads chunkLength chars after the current length char and XORs every char with
    // xorKey XOR a mask that cycles every 7 positions.
    while (dataLength > 0) {
      // Steps past the length char; on the first pass this moves offset from -1 to 0.
      offset++
      val chars = data.substring(offset, offset + chunkLength).toCharArray()
      var pos = 0
      do {
        val mask = when (pos % 7) {
          0 -> 59
          1 -> 39
          2 -> 121
          3 -> 123
          4 -> 30
          5 -> 116
          else -> 37
        }
        chars[pos] = (chars[pos].code xor (xorKey xor mask)).toChar()
        pos++
      } while (pos < chars.size)
      decoded[count++] = String(chars).intern()
      offset += chunkLength
      // While data remains, the char at offset holds the length of the next chunk.
      if (offset < dataLength) {
        chunkLength = data[offset].code
        continue
      }
      // When the first data is used up, decoding switches once to the second data with its own
      // start length and key; lastPart ends the loop after that.
      if (lastPart) break
      data = ""
      dataLength = data.length
      chunkLength = 20
      offset = -1
      xorKey = 50
      lastPart = true
    }
    // Slots that init does not fill stay null, and decryptString returns an empty string for them.
    encryptedStrings = decoded
    decryptedStrings = arrayOfNulls(14)
  }

  private val logger: Logger = logger<UnattendedHostEventHelper>()

  /**
   * Looked up on every access rather than stored in a field.
   */
  private val hostService: LuxHostService
    get() = LuxHostService.getInstance()

  /**
   * Converts an LX event to an AWT event and dispatches it.
   *
   * @param refEvent optional reference mouse event passed on when converting mouse events
   */
  fun convertAndDispatchLxEvent(session: ClientAppSession, lxEvent: LxEvent, target: Window, refEvent: MouseEvent? = null): AWTEvent? {
    val clientId = session.clientId
    // If conversion yields null, nothing is dispatched and the caller gets null.
    val event = convertLxEvent(clientId, lxEvent, target, refEvent) ?: return null
    // The message is built only when trace logging is on, so the strings are decoded only then.
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1902349980 - -27085, -1902349980 - -30975, 35526067131597L.toInt()) + lxEvent +
                   decryptString(-1902349980 - -27090, 1902349980 - 7991, 35526067131597L.toInt()) + event)
    }

    // Side effects run before dispatch, so the peer and selection state is already updated when
    // listeners handle the event.
    if (event is WindowEvent) {
      FocusManagerImpl.FOCUS_REQUESTS_LOG.debug {
        decryptString(-1902349980 - -27088, 1902349980 - 31792, 35526067131597L.toInt()) + event
      }

      // update the toolkit's focused window directly unless switched off in the registry
      if (!Registry.`is`(decryptString(-1902349980 - -27089, -1902349980 - -21949, 35526067131597L.toInt()))) {
        // Only gained and lost focus touch the peer. Other window event ids pass through
        // unchanged, and a lost-focus event clears the focused window without checking which
        // window it was.
        when (event.id) {
          WindowEvent.WINDOW_GAINED_FOCUS -> {
            IdeToolkit.getInstance().keyboardFocusManagerPeer.currentFocusedWindow = event.window
          }
          WindowEvent.WINDOW_LOST_FOCUS -> {
            IdeToolkit.getInstance().keyboardFocusManagerPeer.currentFocusedWindow = null
          }
        }
      }
    }
    else if (event is MouseEvent) {
      // Every mouse event updates the pointer info relative to target.
      IdeMouseInfoPeer.processMouseEvent(event, target)
      if (event.id == MouseEvent.MOUSE_EXITED) {
        // On exit the cursor of target's peer is refreshed at once; this relies on target having a
        // LuxWindowPeer.
        AWTAccessor.getComponentAccessor().getPeer<LuxWindowPeer>(target).updateCursorImmediately()
      }

    } else if (lxEvent is LxInputMethodEvent) {
      if (lxEvent.selectPreviousCharacter) {
        selectPreviousCharacter(event.source)
      }
    }

    // Every converted event is dispatched here, whatever its type.
    IdeEventQueue.getInstance().dispatchEvent(event)

    return event
  }

  /**
   * Works for editor and Swing text components; any other source is ignored. With the caret at 5,
   * the selection becomes 4..5; with the caret at 0, nothing is selected.
   */
  private fun selectPreviousCharacter(editorComponent: Any) {
    if (editorComponent is EditorComponentImpl) {
      val editor = editorComponent.editor
      val caretOffset = editor.caretModel.offset
      if (caretOffset > 0) {
        editor.selectionModel.setSelection(caretOffset - 1, caretOffset)
      }
    } else if (editorComponent is JTextComponent) {
      val dot = editorComponent.caret.dot
      if (dot > 0) {
        editorComponent.select(dot - 1, dot)
      }
    }
  }

  /**
   * Chooses the conversion by LX subtype. Mouse events also get false and the optional reference
   * event; window events get a resolver that maps their window reference to a Window.
   */
  private fun convertLxEvent(clientId: ClientId, e: LxEvent, target: Window, refEvent: MouseEvent?): AWTEvent? = when (e) {
    is LxKeyEvent -> e.fromLx(clientId, target)
    is LxMouseEventBase -> e.fromLx(clientId, target, false, refEvent)
    is LxInputMethodEvent -> e.fromLx(clientId, target)
    is LxWindowEvent -> e.fromLx(clientId, target) {
      // A null reference gives no window. Non-Lux and IDE frame references both map to the last
      // focused IDE window, and a Lux reference gives null when no adapter has that id.
      when (it) {
        null -> null
        is LxNonLuxWindowRef -> IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
        is LxLuxWindowRef -> hostService.getAdapter(it.id)?.window
        is LxPopupWindowRef -> {
          // Popups resolve only through the controller session; if there is no session or no popup
          // with that id, a warning is logged and the result is null.
          val controllerSession = application.getControllerSessionOrNull()
          controllerSession?.let { session -> BackendBeAbstractPopup.getPopupWindow(it.id, session) } ?: run {
            logger.warn(decryptString(1920568710 - 26186, -1920568710 - -9119, 112036142475465L.toInt()) + it.id +
                        decryptString(1920568710 - 26185, -1920568710 - -8773, 112036142475465L.toInt()))
            null
          }
        }
        is LxIdeFrameRef -> IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
        else -> error(decryptString(1920568710 - 26188, -1920568710 - -17876, 112036142475465L.toInt()) + it)
      }
    }
    else -> error(decryptString(-1700956778, -1700971630, 65797198002784L.toInt()) + e)
  }

  // Decodes an entry of the string table on first use and caches it
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The low 16 bits of id XOR key XOR 0x4fff select the entry, so the arguments must combine to
    // a valid table index or the lookup throws.
    val index = (id xor key xor 0x4fff) and 0xffff
    // A null or empty entry returns an empty string and is not cached.
    if (encryptedStrings[index].isNullOrEmpty()) return ""
    var result = decryptedStrings[index]
    // Each entry is decoded at most once here; later calls return the cached string.
    if (result == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The starting shift comes from a 256-entry lookup on the low byte of the first char.
      val shift = when (chars[0].code and 0xff) {
        0 -> 201; 1 -> 254; 2 -> 95; 3 -> 217; 4 -> 26; 5 -> 208; 6 -> 153; 7 -> 242
        8 -> 206; 9 -> 129; 10 -> 29; 11 -> 110; 12 -> 251; 13 -> 84; 14 -> 46; 15 -> 164
        16 -> 70; 17 -> 231; 18 -> 230; 19 -> 141; 20 -> 74; 21 -> 207; 22 -> 111; 23 -> 166
        24 -> 199; 25 -> 218; 26 -> 61; 27 -> 25; 28 -> 9; 29 -> 146; 30 -> 2; 31 -> 196
        32 -> 78; 33 -> 52; 34 -> 194; 35 -> 143; 36 -> 171; 37 -> 122; 38 -> 247; 39 -> 212
        40 -> 100; 41 -> 12; 42 -> 241; 43 -> 161; 44 -> 203; 45 -> 81; 46 -> 108; 47 -> 55
        48 -> 210; 49 -> 190; 50 -> 148; 51 -> 76; 52 -> 205; 53 -> 249; 54 -> 137; 55 -> 71
        56 -> 90; 57 -> 6; 58 -> 149; 59 -> 184; 60 -> 176; 61 -> 57; 62 -> 66; 63 -> 54
        64 -> 101; 65 -> 115; 66 -> 167; 67 -> 107; 68 -> 86; 69 -> 132; 70 -> 253; 71 -> 82
        72 -> 102; 73 -> 75; 74 -> 213; 75 -> 10; 76 -> 113; 77 -> 114; 78 -> 174; 79 -> 32
        80 -> 72; 81 -> 80; 82 -> 128; 83 -> 135; 84 -> 245; 85 -> 142; 86 -> 48; 87 -> 40
        88 -> 229; 89 -> 162; 90 -> 44; 91 -> 172; 92 -> 11; 93 -> 43; 94 -> 234; 95 -> 152
        96 -> 170; 97 -> 145; 98 -> 0; 99 -> 87; 100 -> 116; 101 -> 38; 102 -> 228; 103 -> 222
        104 -> 225; 105 -> 58; 106 -> 109; 107 -> 36; 108 -> 192; 109 -> 243; 110 -> 134; 111 -> 159
        112 -> 183; 113 -> 158; 114 -> 165; 115 -> 79; 116 -> 177; 117 -> 202; 118 -> 224; 119 -> 140
        120 -> 246; 121 -> 18; 122 -> 17; 123 -> 59; 124 -> 49; 125 -> 191; 126 -> 181; 127 -> 69
        128 -> 126; 129 -> 103; 130 -> 232; 131 -> 197; 132 -> 45; 133 -> 127; 134 -> 219; 135 -> 104
        136 -> 223; 137 -> 168; 138 -> 19; 139 -> 239; 140 -> 188; 141 -> 56; 142 -> 24; 143 -> 131
        144 -> 123; 145 -> 160; 146 -> 42; 147 -> 179; 148 -> 250; 149 -> 8; 150 -> 233; 151 -> 73
        152 -> 193; 153 -> 63; 154 -> 89; 155 -> 154; 156 -> 21; 157 -> 178; 158 -> 252; 159 -> 173
        160 -> 180; 161 -> 28; 162 -> 27; 163 -> 237; 164 -> 236; 165 -> 215; 166 -> 13; 167 -> 30
        168 -> 163; 169 -> 112; 170 -> 235; 171 -> 200; 172 -> 187; 173 -> 156; 174 -> 50; 175 -> 198
        176 -> 64; 177 -> 175; 178 -> 169; 179 -> 96; 180 -> 182; 181 -> 23; 182 -> 99; 183 -> 97
        184 -> 130; 185 -> 93; 186 -> 118; 187 -> 211; 188 -> 5; 189 -> 7; 190 -> 35; 191 -> 3
        192 -> 15; 193 -> 155; 194 -> 244; 195 -> 214; 196 -> 226; 197 -> 124; 198 -> 133; 199 -> 227
        200 -> 1; 201 -> 204; 202 -> 83; 203 -> 151; 204 -> 195; 205 -> 117; 206 -> 77; 207 -> 88
        208 -> 186; 209 -> 119; 210 -> 120; 211 -> 16; 212 -> 106; 213 -> 53; 214 -> 31; 215 -> 121
        216 -> 248; 217 -> 67; 218 -> 68; 219 -> 85; 220 -> 221; 221 -> 14; 222 -> 62; 223 -> 41
        224 -> 189; 225 -> 47; 226 -> 105; 227 -> 238; 228 -> 60; 229 -> 144; 230 -> 147; 231 -> 220
        232 -> 138; 233 -> 34; 234 -> 65; 235 -> 22; 236 -> 216; 237 -> 39; 238 -> 150; 239 -> 136
        240 -> 209; 241 -> 255; 242 -> 94; 243 -> 37; 244 -> 51; 245 -> 185; 246 -> 157; 247 -> 20
        248 -> 139; 249 -> 33; 250 -> 4; 251 -> 125; 252 -> 92; 253 -> 98; 254 -> 91
        else -> 240
      }
      // The low byte of seed XOR key seeds the key for even positions and the next byte seeds the
      // key for odd positions, each reduced by shift modulo 256. For example, a low byte of 10
      // with a shift of 20 gives -10, which becomes 246.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each char is XORed with its parity's running key. That key is then rotated right by 3
      // within 8 bits and XORed with the decoded char, so every key depends on the earlier decoded
      // chars of the same parity. For example, key 1 rotates to 32.
      for (pos in chars.indices) {
        val c = chars[pos]
        if (pos % 2 == 0) {
          chars[pos] = (c.code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (c.code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      // Interned and cached, so repeated calls share one instance.
      result = String(chars).intern()
      decryptedStrings[index] = result
    }
    return result
  }
}
