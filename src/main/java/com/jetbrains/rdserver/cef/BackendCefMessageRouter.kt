/*
 * Routes browser queries that arrive over the rd protocol to registered CefMessageRouterHandler
 * instances, and turns a handler's asynchronous answer into an RdCefQueryResponse. handleQuery
 * offers each query to the handlers in list order. The first handler that accepts gets a fresh
 * callback, which stays recorded in pendingQueries until the suspended await finishes.
 * removeHandler and cancelPending reach into that same map to cancel outstanding callbacks, so
 * every access to it is synchronized on the map. Debug log text comes from decodeString, which
 * decodes and caches entries of a string table built in the companion object.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A single logger shared by all router instances; log checks its debug level before building any
 * message.
 */
private val LOG = Logger.getInstance(BackendCefMessageRouter::class.java)

/**
 * Backend message router implementation
 */
class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {

  // Order matters: handleQuery asks handlers front to back and stops at the first that accepts.
  // Copy-on-write iteration works on a snapshot, so adding or removing handlers while a query is
  // being dispatched does not disturb the loop.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // Maps each handler to the callbacks it has accepted but not yet finished. One handler can hold
  // several queries at once, hence the MultiMap.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>() /* guarded by pendingQueries */

  override fun dispose() {
  }

  // With first set, the handler goes to the front and gets the first chance to claim every later
  // query. Duplicates are not checked, so a handler added twice is asked twice.
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) handlers.add(0, handler) else handlers.add(handler)
    return true
  }

  // Pending queries are cancelled only if the handler was actually in the list. Their map entries
  // are left in place; the finally block in handleQuery removes each one once its await ends.
  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val ret = handlers.remove(handler)
    if (ret) {
      synchronized(pendingQueries) {
        for (pendingQuery in pendingQueries[handler]) {
          pendingQuery.cancel(decodeString(-1654889820 + -(-21348 and 0xFFFF), -1654889820 + -(-8017 and 0xFFFF), 6603019653679L.toInt()))
        }
      }
    }
    return ret
  }

  // A null browser or handler acts as a wildcard. For example, cancelPending(b, null) cancels b's
  // queries under every handler, and cancelPending(null, null) cancels everything pending.
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for (entry in pendingQueries.entrySet()) {
        if (handler == null || handler == entry.key) {
          for (query in entry.value) {
            if (browser == null || browser == query.browser) {
              query.cancel(decodeString(-231076410 + -(-32722 and 0xFFFF), 231076410 + 11430, 59988039313850L.toInt()))
            }
          }
        }
      }
    }
  }

  // Suspends until the accepting handler completes its callback. Query lifecycle: dispatch,
  // register as pending, await, then unregister in the finally block. If no handler accepts,
  // including when the list is empty, the result is a failure with code -1 and no message.
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      val seed = 107476210595844L.toInt()
      decodeString(1051050330 - (-23249 and 0xFFFF), -1051050330 - -23587, seed) + query.persistent +
      decodeString(1051050330 - (-23250 and 0xFFFF), 1051050330 - 27734, seed) + query.request
    }

    // The frame is converted once and passed to every handler that is asked.
    val frame = fromModel(query.frame)
    for (handler in handlers) {
      // A new callback is created for each handler attempt; a callback offered to a handler that
      // declines is simply dropped.
      val callback = CompletableCefQueryCallback(browser)
      if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
        log(browser, query) { decodeString(-1811125260 - 32117, -1811125260 + -(-17680 and 0xFFFF), 78745741576790L.toInt()) + handler }
        // The callback is registered only after onQuery returns true, so cancelPending and
        // removeHandler can see only accepted queries.
        synchronized(pendingQueries) {
          pendingQueries.putValue(handler, callback)
        }
        return try {
          callback.await()
        }
        catch (e: CancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { decodeString(-248246580 - 24583, 248246580 + 4366, 45926333549295L.toInt()) }
          throw e
        }
        catch (e: OurCancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) {
            decodeString(2008123470 - (-21169 and 0xFFFF), -2008123470 - -(-26143 and 0xFFFF), 60917808070356L.toInt()) + e.message
          }
          return RdCefQueryFailure(-1, e.message)
        }
        finally {
          // Runs on success, failure and cancellation alike, so the map never keeps finished
          // callbacks.
          synchronized(pendingQueries) {
            pendingQueries.remove(handler, callback)
          }
        }.also {
          log(browser, query) { decodeString(-689297130 - 16966, 689297130 + 29291, 120594781061860L.toInt()) + it }
        }
      }
    }

    log(browser, query) { decodeString(-80739120 - 14286, 80739120 + 2350, 138057509529911L.toInt()) }
    return RdCefQueryFailure(-1, null)
  }

  // The message lambda is evaluated only when debug logging is on, so callers pay no
  // string-building cost otherwise. Each line is prefixed with the browser identifier and the
  // query id.
  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    if (LOG.isDebugEnabled) {
      val seed = 88106077062524L.toInt()
      LOG.debug(decodeString(881970030 + (-10782 and 0xFFFF), 881970030 + (-1785 and 0xFFFF), seed) + browser.identifier +
                decodeString(881970030 + (-10781 and 0xFFFF), 881970030 + (-7648 and 0xFFFF), seed) + query.queryId +
                decodeString(881970030 + (-10780 and 0xFFFF), -882101100 - -(-343 and 0xFFFF), seed) + messageProvider())
    }
  }

  companion object {
    /**
     * Holds 18 slots; decodedStrings is a parallel cache indexed the same way and filled on first
     * use.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Builds the encoded string table from the packed sources
    init {
      // count is the next free slot and advances once per chunk.
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var source = ""
      var sourceLength = source.length
      var chunkLength = 7
      var offset = -1
      var key = 30
      var lastSource = false
      while (sourceLength > 0) {
        // Skips the length character that comes before each chunk; the first pass starts from -1,
        // so it reads from index 0.
        offset++
        val chars = source.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask cycles with period 7 over positions in the chunk and is combined with the
          // current key before the XOR.
          val mask = when (j % 7) {
            0 -> 5
            1 -> 22
            2 -> 6
            3 -> 70
            4 -> 110
            5 -> 103
            else -> 72
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < sourceLength) {
          // The character right after a chunk gives the length of the next chunk.
          chunkLength = source[offset].code
          continue
        }
        // Two sources are processed. After the first runs out, the second is read with chunk
        // length 17 and a different key, and the loop ends when the second is exhausted.
        if (lastSource) break
        lastSource = true
        source = ""
        sourceLength = source.length
        chunkLength = 17
        offset = -1
        key = 37
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(18)
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decodeString(indexKey: Int, cipherKey: Int, seed: Int): String {
      // Only the low 16 bits of the combined key, seed and constant become the index.
      val index = (indexKey xor seed xor 0xffffa424.toInt()) and 0xffff
      if (encodedStrings[index].isNullOrEmpty()) return ""
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character picks a shift from a 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 105
          1 -> 242
          2 -> 197
          3 -> 129
          4 -> 43
          5 -> 96
          6 -> 30
          7 -> 205
          8 -> 164
          9 -> 49
          10 -> 126
          11 -> 152
          12 -> 36
          13 -> 22
          14 -> 200
          15 -> 57
          16 -> 226
          17 -> 238
          18 -> 228
          19 -> 182
          20 -> 175
          21 -> 233
          22 -> 25
          23 -> 206
          24 -> 236
          25 -> 188
          26 -> 168
          27 -> 159
          28 -> 215
          29 -> 180
          30 -> 227
          31 -> 61
          32 -> 114
          33 -> 125
          34 -> 151
          35 -> 196
          36 -> 199
          37 -> 45
          38 -> 122
          39 -> 243
          40 -> 186
          41 -> 87
          42 -> 183
          43 -> 60
          44 -> 150
          45 -> 232
          46 -> 33
          47 -> 82
          48 -> 171
          49 -> 158
          50 -> 80
          51 -> 202
          52 -> 251
          53 -> 143
          54 -> 230
          55 -> 146
          56 -> 86
          57 -> 104
          58 -> 44
          59 -> 139
          60 -> 93
          61 -> 34
          62 -> 24
          63 -> 145
          64 -> 204
          65 -> 193
          66 -> 213
          67 -> 78
          68 -> 229
          69 -> 181
          70 -> 137
          71 -> 20
          72 -> 142
          73 -> 92
          74 -> 212
          75 -> 247
          76 -> 15
          77 -> 38
          78 -> 147
          79 -> 166
          80 -> 224
          81 -> 56
          82 -> 13
          83 -> 249
          84 -> 244
          85 -> 154
          86 -> 72
          87 -> 98
          88 -> 140
          89 -> 222
          90 -> 31
          91 -> 149
          92 -> 74
          93 -> 134
          94 -> 172
          95 -> 68
          96 -> 167
          97 -> 240
          98 -> 69
          99 -> 84
          100 -> 51
          101 -> 176
          102 -> 0
          103 -> 255
          104 -> 198
          105 -> 107
          106 -> 120
          107 -> 110
          108 -> 231
          109 -> 52
          110 -> 203
          111 -> 108
          112 -> 39
          113 -> 115
          114 -> 133
          115 -> 241
          116 -> 116
          117 -> 11
          118 -> 132
          119 -> 194
          120 -> 59
          121 -> 4
          122 -> 169
          123 -> 89
          124 -> 184
          125 -> 252
          126 -> 28
          127 -> 41
          128 -> 248
          129 -> 16
          130 -> 67
          131 -> 121
          132 -> 144
          133 -> 53
          134 -> 214
          135 -> 141
          136 -> 75
          137 -> 138
          138 -> 163
          139 -> 153
          140 -> 23
          141 -> 177
          142 -> 88
          143 -> 239
          144 -> 37
          145 -> 160
          146 -> 179
          147 -> 165
          148 -> 192
          149 -> 55
          150 -> 155
          151 -> 12
          152 -> 246
          153 -> 35
          154 -> 208
          155 -> 216
          156 -> 50
          157 -> 161
          158 -> 234
          159 -> 135
          160 -> 10
          161 -> 63
          162 -> 5
          163 -> 100
          164 -> 189
          165 -> 211
          166 -> 119
          167 -> 9
          168 -> 76
          169 -> 109
          170 -> 32
          171 -> 103
          172 -> 46
          173 -> 209
          174 -> 2
          175 -> 99
          176 -> 3
          177 -> 195
          178 -> 207
          179 -> 221
          180 -> 106
          181 -> 7
          182 -> 162
          183 -> 79
          184 -> 250
          185 -> 124
          186 -> 26
          187 -> 148
          188 -> 220
          189 -> 136
          190 -> 178
          191 -> 97
          192 -> 191
          193 -> 64
          194 -> 58
          195 -> 65
          196 -> 156
          197 -> 173
          198 -> 17
          199 -> 201
          200 -> 77
          201 -> 1
          202 -> 219
          203 -> 223
          204 -> 66
          205 -> 235
          206 -> 118
          207 -> 47
          208 -> 190
          209 -> 237
          210 -> 71
          211 -> 253
          212 -> 112
          213 -> 94
          214 -> 85
          215 -> 217
          216 -> 42
          217 -> 102
          218 -> 14
          219 -> 225
          220 -> 123
          221 -> 111
          222 -> 185
          223 -> 27
          224 -> 29
          225 -> 90
          226 -> 128
          227 -> 70
          228 -> 113
          229 -> 40
          230 -> 8
          231 -> 187
          232 -> 18
          233 -> 170
          234 -> 157
          235 -> 48
          236 -> 91
          237 -> 73
          238 -> 254
          239 -> 81
          240 -> 127
          241 -> 6
          242 -> 210
          243 -> 54
          244 -> 19
          245 -> 117
          246 -> 83
          247 -> 95
          248 -> 174
          249 -> 21
          250 -> 62
          251 -> 101
          252 -> 218
          253 -> 131
          254 -> 130
          else -> 245
        }
        // The even and odd keys take the low and second bytes of mixed, each reduced by shift
        // modulo 256. For example, mixed 0x1234 with shift 64 gives evenKey 52 - 64 + 256 = 244
        // and oddKey 18 - 64 + 256 = 210.
        val mixed = cipherKey xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Characters at even and odd positions use separate running keys. Each key depends on the
        // character it has just decoded, so decoding must go strictly left to right.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 before mixing in the decoded character; for example
            // 0x0F becomes 0xE1 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decoded text is cached, so later calls with the same index skip decoding and return
        // the same interned instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
