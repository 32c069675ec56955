/*
 * Tracks one client's connection attempt, which may arrive over several wires, and turns a single
 * host decision into a per-wire status. Each connect call records a wire, may pick it as the
 * connected wire, and asks the host for confirmation once; the host's answer arrives through
 * stateFuture. onStateChanged and onStateReady then complete resultFuture once with the chosen
 * wire and state, and every pending connect future maps that pair to a status for its own wire.
 * After the result, bindFlow watches the chosen wire's flow and ends the lifetime on other
 * statuses, and termination reports the session back to the host.
 */
package com.jetbrains.rdserver.sessions

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.s.b
import com.intellij.platform.split.connection.s.g
import com.intellij.platform.split.connection.s.v
import com.intellij.platform.split.connection.s.x
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.portProcess.ConnectionHost
import com.jetbrains.rdserver.portProcess.Transport
import java.time.Duration
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

internal class ConnectionSession(
  val host: ConnectionHost,
  val transport: Transport,
  private val trusted: Boolean
) {

  val remoteId = transport.remoteId
  val localId = transport.localId

  /**
   * Owns the session's lifetime; terminating it, from close or from bindFlow, runs
   * notifyTerminated once through the callback registered in init.
   */
  private val lifetime: LifetimeDefinition = LifetimeDefinition()

  /**
   * Completed by the host with its decision; it is passed on in askForConfirmation and read again
   * in connect when a wire arrives after the decision.
   */
  private val stateFuture = CompletableFuture<State>()

  /**
   * Completed at most once with the approved wire and state, or with a null wire when access is
   * denied or a limit is reached; every connect future derives from it.
   */
  private val resultFuture = CompletableFuture<Pair<x?, State?>>()
  private val wires = ArrayList<x>()

  /**
   * Makes sure only the first connect call starts the host confirmation.
   */
  private val confirmationStarted: AtomicBoolean = AtomicBoolean(false)
  /**
   * Stays null until a wire passes hasWireAccess; onStateReady prefers it over the first recorded
   * wire.
   */
  private var connectedWire: x? = null

  init {
    // The order of registration does not matter here: each callback fires when its own future
    // completes, and resultFuture's handle runs on both success and failure.
    stateFuture.thenAccept { onStateChanged(this, it) }
    lifetime.onTermination { notifyTerminated(this) }
    resultFuture.handle { pair, e -> bindFlow(this, pair, e) }
  }

  fun close() {
    lifetime.terminate()
  }

  /**
   * Returns early when resultFuture is already done, so the first of the direct call and the
   * delayed call decides the wire and the later one changes nothing.
   */
  private fun onStateReady(state: State) {
    val seed = 120787338652954L
    if (resultFuture.isDone) {
      return
    }
    // Falls back to the earliest recorded wire when none passed the access check.
    val wire = connectedWire ?: wires.first()
    LOG.debug {
      decryptString(-26607210 - 13148, 26607210 + 25923, seed.toInt()) + wire.n() +
      decryptString(-26607210 - 13147, -26607210 - 18581, seed.toInt()) + remoteId
    }
    resultFuture.complete(wire to state)
  }

  /**
   * The compareAndSet lets only one caller through even when connect runs on several threads at
   * once.
   */
  private fun askForConfirmation(clientTransport: Transport, wire: x) {
    if (confirmationStarted.compareAndSet(false, true)) {
      host.askForConfirmationIfNeeded(remoteId, clientTransport, wire, stateFuture)
    }
  }

  /**
   * Returns false when either the wire's info or its access object is null, so such a wire can
   * still be recorded but never becomes connectedWire.
   */
  private fun hasWireAccess(wire: x): Boolean {
    val wireInfo = wire.n() ?: return false
    val wireAccess = wireInfo.n() ?: return false
    return wireAccess.s()
  }

  /**
   * Returns a future with this wire's status once the session result is known; a wire added after
   * the result still gets a status straight away.
   */
  fun connect(wire: x, clientTransport: Transport): CompletableFuture<g> {
    val seed = 9942589966786L

    if (hasWireAccess(wire) && connectedWire == null) {
      // The first wire that passes the access check becomes the connected one
      LOG.debug {
        decryptString(-259256460 + -(-7026).toChar().code, -259256460 + -(-4453).toChar().code, seed.toInt()) + wire.n() +
        decryptString(-259256460 + -(-7027).toChar().code, 259256460 + (-26450).toChar().code, seed.toInt())
      }
      connectedWire = wire
      // The decision may already be known when the first accessible wire shows up; completing here
      // skips the two-second wait scheduled in onStateChanged.
      if (stateFuture.isDone) {
        LOG.debug {
          decryptString(-259256460 + -(-7028).toChar().code, 259256460 + (-14474).toChar().code, seed.toInt()) + stateFuture.get()
        }
        onStateReady(stateFuture.get())
      }
    }

    synchronized(wires) {
      wires.add(wire)
    }

    LOG.debug {
      decryptString(-259256460 + -(-7030).toChar().code, -259256460 + -(-6278).toChar().code, seed.toInt()) + wire.n() +
      decryptString(-259256460 + -(-7031).toChar().code, -259256460 + -(-25635).toChar().code, seed.toInt()) + remoteId
    }
    // Later calls reach this line too, but the flag in askForConfirmation ignores them.
    askForConfirmation(clientTransport, wire)


    return resultFuture.handle(resolveStatus(wire))
  }

  companion object {
    // String table is unpacked from two encoded blocks
    private val encryptedStrings = arrayOfNulls<String>(22).also {
      // The first call returns the next free index, so the second block's strings land right after
      // the first block's.
      val count = unpackStrings("", 17, 112, it, 0)
      unpackStrings("", 36, 53, it, count)
    }
    /**
     * Caches decoded strings by the same index as encryptedStrings, so each entry is decoded once.
     */
    private val decryptedStrings = arrayOfNulls<String>(22)
    private val LOG = logger<ConnectionSession>()

    /**
     * Builds the handler passed to resultFuture.handle in connect; it keeps the wire it was built
     * for so each connect future judges its own wire.
     */
    private fun resolveStatus(wire: x) = handle@{ pair: Pair<x?, State?>, e: Throwable? ->
      val seed = 64995406599968L
      val approvedWire = pair.first
      val state = pair.second

      LOG.debug {
        decryptString(-333442080 + -(-24627).toChar().code, -333442080 + -(-1591).toChar().code, seed.toInt()) + wire.n() +
        decryptString(-333442080 + -(-24624).toChar().code, 333442080 + (-22405).toChar().code, seed.toInt()) + approvedWire?.n() +
        decryptString(-333442080 + -(-24625).toChar().code, 333573150 - (-1065).toChar().code, seed.toInt()) + state
      }

      // A null approved wire means the result came from a denial or a limit, so every waiting wire
      // gets the host's state instead of DECLINED.
      val isWireApproved = approvedWire === wire || approvedWire == null

      LOG.debug {
        decryptString(-333442080 + -(-24630).toChar().code, 333442080 + (-12122).toChar().code, seed.toInt()) + isWireApproved
      }

      if (!isWireApproved) {
        return@handle g.DECLINED
      }

      // Maps the host state to a status: Password to PASSWORD_REQUIRED, AccessDenied to
      // USER_DECLINED, LimitationReached to GUEST_LIMIT_REACHED and Allowed to ACCEPTED.
      when (state!!) {
        State.Password -> g.PASSWORD_REQUIRED
        State.AccessDenied -> g.USER_DECLINED
        State.LimitationReached -> g.GUEST_LIMIT_REACHED
        State.Allowed -> g.ACCEPTED
      }
    }

    /**
     * Runs when resultFuture completes; a null wire, as after a denial, or a wire whose flow is
     * null ends the session at once.
     */
    private fun bindFlow(session: ConnectionSession, pair: Pair<x?, State?>, e: Throwable?) {
      val wire = pair.first
      val flow = wire?.n()

      if (wire == null || flow == null) {
        session.lifetime.terminate()
        return
      }

      // The subscription is bound to the session lifetime, so it stops when the session
      // terminates.
      flow.advise(session.lifetime.lifetime) { status ->
        // Any other connection status ends the session
        if (status == b.D || status == v.D) {
          return@advise
        }

        session.lifetime.terminate()
      }
    }

    /**
     * Called with the host's decision; denial and the guest limit finish the result with no wire,
     * while any other state goes through onStateReady to choose a wire.
     */
    private fun onStateChanged(session: ConnectionSession, state: State?) {
      when (state) {
        State.LimitationReached, State.AccessDenied -> {
          // complete has no effect when the result is already set, so a later state cannot
          // override it.
          session.resultFuture.complete(null to state)
        }

        else -> if (session.connectedWire == null) {
          // No wire has been chosen yet: wait two seconds before completing with the first one
          Duration.ofSeconds(2L).delayFuture().thenAccept { session.onStateReady(state!!) }
        } else {
          session.onStateReady(state!!)
        }
      }
    }

    /**
     * Runs from the lifetime's termination callback, which fires once however many times terminate
     * is called.
     */
    private fun notifyTerminated(session: ConnectionSession) {
      val seed = 109433972733277L
      LOG.debug {
        decryptString(-1793955090 - 21629, 1793955090 + 19605, seed.toInt()) + session.remoteId +
        decryptString(-1793955090 - 21630, -1793955090 - 15571, seed.toInt())
      }
      // Session terminated
      session.host.onSessionTerminated(session)
    }

    /**
     * Splits packed text into chunks and decodes each into target from index start, returning the
     * index after the last one written; the first chunk is firstLength chars long.
     */
    private fun unpackStrings(packed: String, firstLength: Int, xorBase: Int, target: Array<String?>, start: Int): Int {
      if (packed.isEmpty()) return start
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var k = 0
        do {
          val key = when (k % 7) {
            0 -> 10
            1 -> 115
            2 -> 28
            3 -> 76
            4 -> 9
            5 -> 118
            else -> 85
          }
          // The key cycles through seven values by position, each XORed with xorBase; with xorBase
          // 17 the first char uses 17 xor 10 = 27.
          chars[k] = (chars[k].code xor (xorBase xor key)).toChar()
          k++
        } while (k < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        // Stops when the offset reaches the end of the packed text, so the last chunk needs no
        // trailing length.
        if (offset >= packed.length) {
          return count
        }
        // Each following chunk is prefixed with its length
        length = packed[offset].code
        offset++
      }
    }

    /**
     * Returns the decoded table entry chosen by id and seed, or an empty string when that entry is
     * null or empty; decoded results are cached in decryptedStrings.
     */
    private fun decryptString(id: Int, keyMix: Int, seed: Int): String {
      // Only the low 16 bits select the entry, so callers combine id and seed to reach a fixed
      // index.
      val index = (id xor seed xor 0x2322) and 0xffff
      if (encryptedStrings[index].isNullOrEmpty()) return ""
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first char selects a shift from a 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 28
          1 -> 102
          2 -> 194
          3 -> 16
          4 -> 254
          5 -> 246
          6 -> 214
          7 -> 116
          8 -> 35
          9 -> 78
          10 -> 157
          11 -> 29
          12 -> 232
          13 -> 111
          14 -> 249
          15 -> 47
          16 -> 162
          17 -> 5
          18 -> 76
          19 -> 243
          20 -> 100
          21 -> 112
          22 -> 23
          23 -> 66
          24 -> 141
          25 -> 148
          26 -> 163
          27 -> 229
          28 -> 160
          29 -> 113
          30 -> 130
          31 -> 209
          32 -> 24
          33 -> 250
          34 -> 143
          35 -> 55
          36 -> 127
          37 -> 247
          38 -> 159
          39 -> 4
          40 -> 225
          41 -> 142
          42 -> 6
          43 -> 99
          44 -> 167
          45 -> 101
          46 -> 62
          47 -> 45
          48 -> 228
          49 -> 33
          50 -> 187
          51 -> 69
          52 -> 65
          53 -> 8
          54 -> 168
          55 -> 54
          56 -> 237
          57 -> 203
          58 -> 104
          59 -> 13
          60 -> 205
          61 -> 59
          62 -> 181
          63 -> 172
          64 -> 193
          65 -> 206
          66 -> 92
          67 -> 106
          68 -> 15
          69 -> 147
          70 -> 0
          71 -> 125
          72 -> 95
          73 -> 85
          74 -> 234
          75 -> 139
          76 -> 63
          77 -> 37
          78 -> 87
          79 -> 219
          80 -> 153
          81 -> 97
          82 -> 156
          83 -> 115
          84 -> 215
          85 -> 191
          86 -> 53
          87 -> 39
          88 -> 171
          89 -> 32
          90 -> 224
          91 -> 70
          92 -> 208
          93 -> 188
          94 -> 200
          95 -> 166
          96 -> 96
          97 -> 238
          98 -> 86
          99 -> 134
          100 -> 213
          101 -> 212
          102 -> 83
          103 -> 128
          104 -> 197
          105 -> 56
          106 -> 108
          107 -> 77
          108 -> 183
          109 -> 180
          110 -> 182
          111 -> 89
          112 -> 26
          113 -> 88
          114 -> 244
          115 -> 50
          116 -> 80
          117 -> 218
          118 -> 140
          119 -> 122
          120 -> 255
          121 -> 146
          122 -> 21
          123 -> 179
          124 -> 231
          125 -> 103
          126 -> 207
          127 -> 75
          128 -> 226
          129 -> 217
          130 -> 201
          131 -> 11
          132 -> 150
          133 -> 184
          134 -> 79
          135 -> 242
          136 -> 220
          137 -> 151
          138 -> 81
          139 -> 14
          140 -> 48
          141 -> 52
          142 -> 12
          143 -> 170
          144 -> 152
          145 -> 137
          146 -> 144
          147 -> 117
          148 -> 120
          149 -> 84
          150 -> 43
          151 -> 155
          152 -> 110
          153 -> 19
          154 -> 34
          155 -> 68
          156 -> 46
          157 -> 185
          158 -> 119
          159 -> 107
          160 -> 176
          161 -> 227
          162 -> 51
          163 -> 7
          164 -> 138
          165 -> 44
          166 -> 93
          167 -> 253
          168 -> 186
          169 -> 195
          170 -> 57
          171 -> 2
          172 -> 72
          173 -> 230
          174 -> 202
          175 -> 158
          176 -> 221
          177 -> 38
          178 -> 204
          179 -> 245
          180 -> 252
          181 -> 189
          182 -> 216
          183 -> 136
          184 -> 109
          185 -> 240
          186 -> 67
          187 -> 164
          188 -> 25
          189 -> 40
          190 -> 165
          191 -> 154
          192 -> 121
          193 -> 149
          194 -> 60
          195 -> 90
          196 -> 190
          197 -> 31
          198 -> 173
          199 -> 199
          200 -> 135
          201 -> 82
          202 -> 123
          203 -> 9
          204 -> 20
          205 -> 174
          206 -> 73
          207 -> 251
          208 -> 233
          209 -> 36
          210 -> 61
          211 -> 3
          212 -> 71
          213 -> 42
          214 -> 222
          215 -> 126
          216 -> 22
          217 -> 178
          218 -> 124
          219 -> 145
          220 -> 27
          221 -> 133
          222 -> 49
          223 -> 10
          224 -> 210
          225 -> 114
          226 -> 129
          227 -> 30
          228 -> 118
          229 -> 161
          230 -> 64
          231 -> 132
          232 -> 41
          233 -> 58
          234 -> 18
          235 -> 131
          236 -> 223
          237 -> 192
          238 -> 94
          239 -> 248
          240 -> 196
          241 -> 236
          242 -> 175
          243 -> 239
          244 -> 91
          245 -> 105
          246 -> 1
          247 -> 177
          248 -> 241
          249 -> 98
          250 -> 17
          251 -> 198
          252 -> 235
          253 -> 74
          254 -> 169
          else -> 211
        }
        val mixed = keyMix xor seed
        // Subtracts the shift from the low byte of keyMix xor seed and wraps it into 0..255; for
        // example 10 minus 20 gives -10, which becomes 246.
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        // The high running key comes the same way from the second byte of keyMix xor seed.
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even positions use the low running key and odd positions the high one.
        for (k in chars.indices) {
          if (k % 2 == 0) {
            chars[k] = (chars[k].code xor low).toChar()
            // Each running key is rotated right by three bits within a byte and XORed with the
            // char just decoded; for example 1 rotates to 32 before that XOR.
            low = (((low ushr 3) or (low shl 5)) xor chars[k].code) and 0xff
          } else {
            chars[k] = (chars[k].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[k].code) and 0xff
          }
        }
        // Interning shares one instance per distinct decoded string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
