/*
 * RdBalloon implements the IntelliJ Balloon interface for one client session by publishing a
 * BeBalloon model into the session's popup model map (beBalloons) instead of painting Swing
 * itself. show() runs its guards, notifies listeners, attaches the content to a ShowingContainer,
 * converts the content and settings into a BeBalloon and chooses a positioning context. It then
 * subscribes to hide requests and map removals, stores the model under a per-instance id and
 * requests a layout. Every teardown path goes through hideAndDispose, which is guarded by the
 * nested lifetime so its work happens at most once. Terminating that lifetime also ends the
 * subscriptions and the content conversion bound to it.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

@Suppress("UnstableApiUsage")
class RdBalloon(private val session: ClientAppSession,
                private val settings: RdBalloonSettings) : Balloon {

  /**
   * This is the session-wide map shared by all balloons of the session; each balloon owns only the
   * entry at its own balloonRdMapId.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons

  /**
   * A child of the popup model host's lifetime. The content conversion and both subscriptions in
   * show are bound to it, and its termination also marks the balloon as disposed and faded out.
   */
  private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime = lifetimeDefinition.lifetime

  /**
   * Taken from a counter shared by all instances, so ids start at 1 and never repeat within the
   * process, whatever the session.
   */
  private val balloonRdMapId = idCounter.incrementAndGet()

  /**
   * A copy-on-write set, so adding the same listener twice has no effect, and listeners may be
   * added while an event is being delivered.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet<JBPopupListener>()
  private var myOnClickListener: ActionListener? = null

  private var balloonBeModel: BeBalloon? = null

  private var isShown: Boolean = false

  private var showingContainer: ShowingContainer? = null

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    // Wraps the fixed point in a static tracker and passes a null target through unchanged.
    show(PositionTracker.Static(target), preferredPosition)
  }

  override fun show(pane: JLayeredPane?) {
    // Fails on a null pane; otherwise anchors the balloon above the pane's top-left corner.
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  override fun showInCenterOf(component: JComponent?) {
    val size = component!!.size
    // Integer halves, so a 201x51 component gives the point (100, 25).
    val center = RelativePoint(component, Point(size.width / 2, size.height / 2))
    show(center, Balloon.Position.above)
  }

  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    // toInt() keeps only the low 32 bits of the long, and that value is used as the salt for every
    // trace message in this method.
    val stringSalt = 30023343589794L
    logger.trace(decodeString(1522246980 - (-17270).toChar().code, -1522246980 - -(-5004).toChar().code, stringSalt.toInt()))

    // None of the early returns below set isShown or fire listeners, so a rejected call leaves the
    // balloon untouched.
    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decodeString(1522246980 - (-17271).toChar().code, 1522246980 - (-16998).toChar().code, stringSalt.toInt()))
      return
    }

    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      logger.trace(decodeString(1522246980 - (-17272).toChar().code, 1522246980 - (-21940).toChar().code, stringSalt.toInt()))
      return
    }

    if (isShown) {
      logger.trace(decodeString(1522246980 - (-17273).toChar().code, 1522246980 - (-6278).toChar().code, stringSalt.toInt()))
      return
    }

    // The tracked component exists but is hidden: nothing is shown yet
    if (tracker?.component?.isVisible == false) {
      logger.trace(decodeString(1522246980 - (-17274).toChar().code, -1522246980 - -(-10412).toChar().code, stringSalt.toInt()))
      return
    }

    // Listeners are notified before any state changes; if a listener throws, isShown stays false
    // and nothing is published.
    fireBeforeShown()

    isShown = true

    // A null tracker, or a tracker with no component, leaves project null; the result of
    // getInstance is then null-checked at every use.
    val project = if (tracker != null) tracker.component?.let {
      val dataContext = DataManager.getInstance().getDataContext(it)
      dataContext.getProject()
    } else null

    showingContainer = ShowingContainer.getInstance(project)

    showingContainer?.add(settings.content)

    // The content is converted with this balloon's lifetime, so the converted model lives only as
    // long as the balloon.
    val balloonModelForChild = BeBalloon(
      BeBehaviorControl(
        settings.content.toBeModel(TrackOptions(session, preferredConverterContext = BeConversionContext.POPUP),
                                   lifetime)),
      settings.toBeModel())

    // The positioning context is attached before the model is put into beBalloons.
    enrichContext(balloonModelForChild, tracker, preferredPosition)

    // Kept so that revalidate can fire updateLayout; before show it is null, and both revalidate
    // overloads then do nothing.
    balloonBeModel = balloonModelForChild

    // A hide request coming from the model closes the balloon with its ok flag; the subscription
    // ends when the lifetime terminates.
    balloonModelForChild.hideWithResult.advise(lifetime) { ok ->
      val lambdaSalt = 107495401100595L
      if (logger.isTraceEnabled) logger.trace(decodeString(959563470 + (-4752).toChar().code, -959694540 - -(-5876).toChar().code, lambdaSalt.toInt()) + ok)
      hideAndDispose(ok)
    }

    // Subscribed before this balloon's entry is inserted, so its own Add event reaches the else
    // branch and is only traced.
    beBalloons.adviseAddRemove(lifetime) { op, mapId, _ ->
      val lambdaSalt = 110656134575732L
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(597154920 - 1268, 597154920 - 59, lambdaSalt.toInt()) + op + decodeString(597154920 - 1267, 597154920 + 5903, lambdaSalt.toInt()) + mapId)
      }
      // Only the removal of this balloon's own entry hides it, with ok = false; additions and
      // other ids are ignored.
      if (mapId == balloonRdMapId && op == AddRemove.Remove) {
        if (logger.isTraceEnabled) logger.trace(decodeString(597154920 - 1270, -597154920 - -18756, lambdaSalt.toInt()) + mapId)
        hideAndDispose(false)
      }
      else {
        logger.trace(decodeString(597154920 - 1269, -597154920 - -8448, lambdaSalt.toInt()))
      }
    }

    if (logger.isTraceEnabled) logger.trace(decodeString(1522246980 - (-17260).toChar().code, 1522246980 - (-7011).toChar().code, stringSalt.toInt()) + balloonRdMapId + decodeString(1522246980 - (-17261).toChar().code, 1522115910 + (-4331).toChar().code, stringSalt.toInt()))
    // Publishing the model under its id is what makes the balloon appear for the session.
    beBalloons[balloonRdMapId] = balloonModelForChild

    // Layout is requested only after the entry exists in the map.
    balloonModelForChild.updateLayout.fire(Unit)

    // Application-wide BalloonListener subscribers hear of the balloon only after it has been
    // published.
    balloonListener.balloonShown(this)
  }

  /**
   * Looked up on every access rather than cached.
   */
  private val balloonListener: BalloonListener
    get() = ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)

  private fun enrichContext(beBalloon: BeBalloon,
                            tracker: PositionTracker<Balloon>?,
                            preferredPosition: Balloon.Position?) {
    // Without a tracker, or when the tracker yields no location, no context is set.
    if (tracker == null) return
    val point = tracker.recalculateLocation(this) ?: return
    val position = BeUtil.toBePosition(preferredPosition)
    // A static tracker takes the component from the point itself; any other tracker supplies its
    // own component.
    val component = if (tracker is PositionTracker.Static<*>) point.originalComponent else tracker.component

    if (component is EditorComponentImpl) {
      // The generic point context wins when it is already an editor context; otherwise one is
      // built from the editor's text control id.
      val beCtx = BeBackendContextProvider.getPointContext(session, point, null)
      if (beCtx is BePopupPositionEditorContext) {
        beBalloon.context.set(beCtx)
      }
      else {
        val editor = component.editor
        // An editor with no text control id for this session leaves the context unset.
        val textControlId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
        // When the editor holds an anchor position, it is converted from visual to logical
        // coordinates (line, column and leansForward). Otherwise the context carries only the
        // editor and the preferred position.
        val data = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
        val beContext = if (data == null) {
          BePopupPositionEditorContext(textControlId, position)
        }
        else {
          val logicalPosition = editor.visualToLogicalPosition(data)
          val anchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
          BePopupPositionEditorAnchorContext(anchor, textControlId, position)
        }

        beBalloon.context.set(beContext)
      }
    }
    else if (component is EditorGutterComponentEx) {
      val editor = component.editor
      // Only EditorImpl editors are handled; other gutter owners leave the context unset.
      if (editor !is EditorImpl) return
      val textControlId = BackendEditorHost.textControlIdForSession(editor, session) ?: return

      // The gutter point is mapped to a logical line, so the balloon is anchored to a line rather
      // than to pixels.
      val lineNumber = editor.xyToLogicalPosition(point.originalPoint).line
      val beContext = BePopupPositionEditorGutterContext(lineNumber, textControlId = textControlId, position = position)
      beBalloon.context.set(beContext)
    }
    else {
      // For any other component, the generic provider decides; a null result leaves the context
      // unset.
      val beContext = BeBackendContextProvider.getPointContext(session, point, position = position)

      if (beContext != null) {
        beBalloon.context.set(beContext)
      }
    }
  }

  /**
   * A fixed 0x0 size is reported whatever the content is.
   */
  override fun getPreferredSize(): Dimension {
    return Dimension(0, 0)
  }

  /**
   * Bounds are ignored; the code in this class moves the balloon only through the model's context
   * and updateLayout.
   */
  override fun setBounds(bounds: Rectangle?) {
  }

  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  private fun fireBeforeShown() {
    myPopupListeners.forEach {
      // Each listener receives its own event object.
      it.beforeShown(LightweightWindowEvent(this))
    }
  }

  private fun fireOnClosed(isOk: Boolean) {
    // The ok flag of the close is passed to every listener.
    myPopupListeners.forEach { it.onClosed(LightweightWindowEvent(this, isOk)) }
  }

  override fun hide() {
    logger.trace(decodeString(1358147340 - 31818, -1358147340 - -(-21763).toChar().code, 86600783696853L.toInt()))
    // Equivalent to hide(false).
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val stringSalt = 31163787478723L
    logger.trace(decodeString(-495182460 - 30125, 495182460 + 8087, stringSalt.toInt()) + ok + decodeString(-495182460 - 30126, -495182460 + -(-26898).toChar().code, stringSalt.toInt()))
    hideAndDispose(ok)
  }

  private fun hideAndDispose(isOk: Boolean) {
    val stringSalt = 22740771804164L
    // Every close path ends here: hide, hide(ok), dispose, a model hide request and removal of the
    // map entry.
    logger.trace(decodeString(-1080016800 - 2898, -1080016800 - -5850, stringSalt.toInt()) + isOk)

    // The first call terminates the lifetime, so every later call, including the nested one from
    // Disposer.dispose, returns here.
    if (lifetimeDefinition.isNotAlive) {
      logger.trace(decodeString(-1080016800 - 2897, -1080016800 - -5202, stringSalt.toInt()))
      return
    }

    logger.trace(decodeString(-1080016800 - 2900, 1080016800 + 3759, stringSalt.toInt()))
    isShown = false

    // Detaches the content that show added; nothing happens if show never ran or got no container.
    showingContainer?.remove(settings.content)

    logger.trace(decodeString(-1080016800 - 2899, 1080016800 - 15861, stringSalt.toInt()))
    // Terminating first ends both subscriptions, so the removal of the entry further down does not
    // re-enter hideAndDispose through the map listener.
    lifetimeDefinition.terminate()
    // Listeners are told the balloon closed before its map entry is removed.
    fireOnClosed(isOk)
    logger.trace(decodeString(-1080016800 - 2902, -1080016800 - 8810, stringSalt.toInt()) + balloonRdMapId + decodeString(-1080016800 - 2901, 1080016800 - 15086, stringSalt.toInt()))
    beBalloons.remove(balloonRdMapId)
    // This leads back to dispose(), which calls hideAndDispose again; the lifetime guard makes
    // that a no-op.
    Disposer.dispose(this)
  }

  override fun setAnimationEnabled(enabled: Boolean) {
  }

  override fun wasFadedIn(): Boolean {
    // True only between a show that passed its guards and the first close.
    return isShown
  }

  override fun wasFadedOut(): Boolean {
    // Becomes true once the lifetime has terminated, which happens in hideAndDispose.
    return !lifetime.isAlive
  }

  override fun isDisposed(): Boolean {
    return !lifetime.isAlive
  }

  override fun setTitle(title: String?) {
    // Only stored in settings; show reads settings when it builds the model.
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  override fun revalidate() {
    // Both overloads ignore any tracker and only ask for a new layout of the published model.
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }

  companion object {
    // Encoded message table, unpacked from two packed segments when the class is loaded
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(31).also { table ->
      val next = unpackStrings("", 7, 54, table, 0)
      // The second segment is written right after the entries of the first, starting at the index
      // returned by the first call.
      unpackStrings("", 28, 58, table, next)
    }

    // Messages decoded so far, filled lazily by decodeString
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(RdBalloon::class.java)

    /**
     * Shared by all instances and atomic, so balloons created on different threads still get
     * distinct ids.
     */
    private val idCounter = AtomicInteger()

    // Each packed entry is preceded by its length; the first entry's length is given
    private fun unpackStrings(data: String, firstLength: Int, xorBase: Int, out: Array<String?>, start: Int): Int {
      // Returns start unchanged when there is nothing to unpack, so no table slots are written.
      if (data.isEmpty()) return start
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        // Takes the next entry of the given length and restores each of its chars in place.
        val chars = data.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // The mask cycles through seven values by position in the entry, so the eighth char uses
          // the same mask as the first.
          val mask = when (index % 7) {
            0 -> 106
            1 -> 59
            2 -> 47
            3 -> 103
            4 -> 41
            5 -> 48
            else -> 56
          }
          // Each char is XORed with xorBase combined with the positional mask.
          chars[index] = (chars[index].code xor (xorBase xor mask)).toChar()
          index++
        }
        while (index < chars.size)
        // Stores the restored entry at the next slot and moves the slot counter on, which is the
        // count returned at the end.
        out[count++] = String(chars).intern()
        offset += length
        // Stops once the offset reaches the end of the data; otherwise the char at the offset
        // gives the next entry's length and is skipped.
        if (offset >= data.length) return count
        length = data[offset].code
        offset++
      }
    }

    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // Combines id, salt and a constant, then keeps the low 16 bits to pick a table slot.
      val index = (id xor salt xor 0x211a) and 0xffff
      // A null or empty slot yields an empty string without touching the cache.
      if (encodedStrings[index].isNullOrEmpty()) return ""
      // Each slot is decoded once and cached in decodedStrings; later calls return the cached,
      // interned string.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded char selects a shift from a fixed table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 117
          1 -> 195
          2 -> 224
          3 -> 98
          4 -> 247
          5 -> 65
          6 -> 71
          7 -> 22
          8 -> 115
          9 -> 100
          10 -> 161
          11 -> 185
          12 -> 233
          13 -> 252
          14 -> 97
          15 -> 186
          16 -> 149
          17 -> 93
          18 -> 157
          19 -> 246
          20 -> 88
          21 -> 57
          22 -> 188
          23 -> 35
          24 -> 219
          25 -> 2
          26 -> 198
          27 -> 162
          28 -> 215
          29 -> 120
          30 -> 230
          31 -> 90
          32 -> 99
          33 -> 39
          34 -> 223
          35 -> 128
          36 -> 156
          37 -> 1
          38 -> 175
          39 -> 139
          40 -> 170
          41 -> 42
          42 -> 29
          43 -> 238
          44 -> 184
          45 -> 76
          46 -> 234
          47 -> 243
          48 -> 176
          49 -> 54
          50 -> 111
          51 -> 96
          52 -> 59
          53 -> 212
          54 -> 33
          55 -> 159
          56 -> 131
          57 -> 191
          58 -> 190
          59 -> 173
          60 -> 196
          61 -> 43
          62 -> 158
          63 -> 154
          64 -> 199
          65 -> 49
          66 -> 119
          67 -> 64
          68 -> 249
          69 -> 61
          70 -> 145
          71 -> 235
          72 -> 151
          73 -> 17
          74 -> 218
          75 -> 211
          76 -> 183
          77 -> 138
          78 -> 51
          79 -> 13
          80 -> 206
          81 -> 0
          82 -> 21
          83 -> 209
          84 -> 47
          85 -> 146
          86 -> 140
          87 -> 6
          88 -> 232
          89 -> 48
          90 -> 105
          91 -> 236
          92 -> 26
          93 -> 52
          94 -> 4
          95 -> 239
          96 -> 12
          97 -> 237
          98 -> 7
          99 -> 178
          100 -> 107
          101 -> 15
          102 -> 55
          103 -> 244
          104 -> 241
          105 -> 32
          106 -> 143
          107 -> 171
          108 -> 240
          109 -> 45
          110 -> 67
          111 -> 155
          112 -> 41
          113 -> 74
          114 -> 174
          115 -> 172
          116 -> 245
          117 -> 163
          118 -> 203
          119 -> 253
          120 -> 94
          121 -> 202
          122 -> 147
          123 -> 3
          124 -> 108
          125 -> 77
          126 -> 89
          127 -> 18
          128 -> 72
          129 -> 250
          130 -> 36
          131 -> 229
          132 -> 192
          133 -> 10
          134 -> 104
          135 -> 83
          136 -> 16
          137 -> 210
          138 -> 9
          139 -> 87
          140 -> 152
          141 -> 134
          142 -> 142
          143 -> 31
          144 -> 46
          145 -> 123
          146 -> 126
          147 -> 220
          148 -> 70
          149 -> 181
          150 -> 136
          151 -> 118
          152 -> 251
          153 -> 150
          154 -> 40
          155 -> 165
          156 -> 91
          157 -> 179
          158 -> 125
          159 -> 24
          160 -> 208
          161 -> 166
          162 -> 38
          163 -> 116
          164 -> 255
          165 -> 109
          166 -> 69
          167 -> 92
          168 -> 193
          169 -> 112
          170 -> 214
          171 -> 23
          172 -> 201
          173 -> 19
          174 -> 103
          175 -> 189
          176 -> 95
          177 -> 205
          178 -> 160
          179 -> 122
          180 -> 127
          181 -> 164
          182 -> 106
          183 -> 248
          184 -> 254
          185 -> 56
          186 -> 226
          187 -> 216
          188 -> 58
          189 -> 62
          190 -> 80
          191 -> 11
          192 -> 182
          193 -> 207
          194 -> 53
          195 -> 30
          196 -> 114
          197 -> 37
          198 -> 231
          199 -> 75
          200 -> 63
          201 -> 110
          202 -> 113
          203 -> 14
          204 -> 144
          205 -> 135
          206 -> 194
          207 -> 167
          208 -> 168
          209 -> 20
          210 -> 187
          211 -> 121
          212 -> 177
          213 -> 27
          214 -> 50
          215 -> 102
          216 -> 153
          217 -> 137
          218 -> 227
          219 -> 79
          220 -> 222
          221 -> 85
          222 -> 213
          223 -> 28
          224 -> 129
          225 -> 78
          226 -> 133
          227 -> 200
          228 -> 124
          229 -> 217
          230 -> 132
          231 -> 60
          232 -> 242
          233 -> 180
          234 -> 225
          235 -> 197
          236 -> 204
          237 -> 86
          238 -> 141
          239 -> 228
          240 -> 34
          241 -> 68
          242 -> 221
          243 -> 73
          244 -> 101
          245 -> 25
          246 -> 148
          247 -> 5
          248 -> 8
          249 -> 169
          250 -> 44
          251 -> 82
          252 -> 84
          253 -> 130
          254 -> 66
          else -> 81
        }
        val mixed = seed xor salt
        // The low byte of seed XOR salt minus the shift, wrapped into 0..255; for a low byte of 10
        // and a shift of 30, the result is -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The same wrapping is applied to the second byte of seed XOR salt, giving the key for odd
        // positions.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys, so each key depends only on the chars
        // at its own parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 bits within a byte and mixed with the char just
            // decoded; for example, a key of 1 becomes 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned before caching, so repeated calls return the same String instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
