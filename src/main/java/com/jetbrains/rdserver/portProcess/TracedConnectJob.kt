/*
 * Runs one traced attempt to open a connection and hand it to a ConnectionHost. run starts a
 * marker span, then a main span that stays current while the connection is started under a
 * timeout. A null result is only logged, while a non-null connection is attached to the factory.
 * Throwables other than cancellation mark the main span as an error before being rethrown, and the
 * span always ends. The companion holds lookup tables and a per-index cache that turn selector
 * numbers into the span and log text.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.s.s.r.n
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

internal class TracedConnectJob(
  val lifetime: Lifetime,
  val transportType: TransportType,
  val connectionName: String,
  val factory: ConnectionHost,
  val dedicated: Boolean,
  val connectSettings: n,
) {
  suspend fun run() {
    // Every decode call below gets this same salt, so all lookups in one run are keyed alike.
    val salt = 76601716418846L.toInt()
    val tracer = TelemetryManager.getTracer(RDCT)
    val spanName = decode(-974704918, -974686486, salt)
    // This extra span is started and ended at once, so it marks the attempt before the main span
    // opens.
    tracer.spanBuilder(spanName + decode(-974704917, 974706022, salt)).startSpan().end()
    val span = tracer
      .spanBuilder(spanName)
      .startSpan()
    try {
      // use restores the previous context when the block exits, so the span is current only while
      // the connection work runs, even on exception.
      span.makeCurrent().use {
        // The start coroutine is bound to a nested lifetime, while attachConnection receives the
        // outer lifetime.
        val nestedLifetime = lifetime.createNested()
        val timeout = com.intellij.platform.split.connection.n.r.b.T.R().r() as Duration
        val connectionStart = ConnectionStartCoroutine(connectSettings, nestedLifetime)
        // If the timeout elapses first, withTimeoutOrNull cancels connectionStart and returns
        // null, and any other exception from it reaches the catch below.
        val connection = withTimeoutOrNull(timeout) {
          connectionStart()
        }
        // A null connection only produces a warning naming the transport type and connection name:
        // nothing is attached and the span keeps its default status.
        if (connection == null) {
          log.warn(decode(-974704914, 974698015, salt) + transportType + decode(-974704913, -974694166, salt) + connectionName + decode(-974704916, 974687526, salt))
        }
        else {
          factory.attachConnection(lifetime, connection, EdtScheduler, dedicated)
        }
      }
    }
    catch (e: Throwable) {
      // Cancellation, including cancellation of the caller, is not recorded as a span error.
      if (e !is CancellationException) {
        span.setStatus(StatusCode.ERROR)
      }
      // rethrow exception according to try-finally semantics
      throw e
    }
    finally {
      // This runs on every path, after any status set in the catch block.
      span.end()
    }
  }

  // Strings are kept obfuscated and decoded on first use.
  private companion object {
    /**
     * unpack picks a CHUNK_KEYS entry by position modulo seven, and decode indexes SHIFTS by the
     * low byte of a first char, so its 256 entries cover every byte value.
     */
    private val CHUNK_KEYS = intArrayOf(108, 74, 88, 112, 40, 85, 127)
    private val SHIFTS = intArrayOf(
      156, 214, 240, 132, 16, 25, 90, 113, 170, 181,
      242, 77, 167, 3, 224, 31, 210, 136, 127, 227,
      182, 88, 144, 148, 40, 26, 203, 250, 35, 118,
      157, 180, 186, 130, 108, 111, 76, 212, 55, 115,
      69, 93, 59, 220, 229, 48, 100, 50, 27, 168,
      221, 38, 176, 131, 147, 8, 41, 86, 47, 228,
      9, 66, 92, 1, 245, 190, 216, 248, 238, 21,
      133, 251, 179, 208, 141, 142, 84, 91, 166, 154,
      106, 159, 129, 199, 23, 87, 202, 11, 174, 102,
      217, 163, 213, 255, 61, 89, 110, 164, 223, 165,
      134, 155, 226, 114, 123, 197, 54, 63, 188, 231,
      206, 177, 173, 153, 29, 175, 74, 19, 120, 191,
      60, 4, 34, 241, 0, 218, 70, 97, 143, 53,
      52, 5, 169, 211, 20, 234, 150, 146, 68, 124,
      198, 183, 46, 42, 37, 56, 2, 253, 246, 73,
      152, 219, 62, 122, 75, 71, 45, 22, 149, 17,
      36, 95, 85, 200, 207, 138, 193, 39, 82, 98,
      171, 196, 33, 172, 79, 107, 162, 78, 139, 104,
      204, 10, 195, 247, 243, 81, 14, 105, 137, 117,
      18, 187, 222, 126, 96, 57, 140, 112, 237, 121,
      32, 103, 67, 184, 13, 49, 99, 205, 80, 12,
      128, 135, 189, 158, 192, 178, 116, 230, 235, 249,
      7, 244, 109, 51, 233, 43, 30, 125, 209, 65,
      160, 252, 254, 64, 151, 94, 24, 232, 83, 236,
      28, 145, 72, 215, 194, 185, 6, 239, 201, 119,
      225, 44, 161, 101, 58, 15,
    )
    /**
     * Both arrays share slot indices and have eight slots, so every index derived in decode must
     * fall below eight.
     */
    private val encoded = arrayOfNulls<String>(8)
    private val decoded = arrayOfNulls<String>(8)

    init {
      // The second call starts at the count returned by the first, so its chunks follow the first
      // call's chunks in encoded without overwriting them.
      val count = unpack("", 33, 108, 0)
      unpack("", 20, 127, count)
    }

    // Splits length-prefixed chunks out of the data and unmasks each one.
    private fun unpack(data: String, firstLength: Int, mask: Int, start: Int): Int {
      if (data.isEmpty()) return start
      var count = start
      var length = firstLength
      var pos = -1
      // pos starts at -1 so that the first increment lands on 0, and after each chunk it skips the
      // length char that sets the next chunk's size.
      while (true) {
        pos++
        val chars = data.substring(pos, pos + length).toCharArray()
        var index = 0
        // The do-while loop assumes every chunk length is at least one.
        do {
          chars[index] = (chars[index].code xor (mask xor CHUNK_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        encoded[count++] = String(chars).intern()
        pos += length
        if (pos >= data.length) return count
        length = data[pos].code
      }
    }

    private fun decode(selector: Int, keySeed: Int, salt: Int): String {
      // The combined value is masked to its low 16 bits to pick the slot.
      val index = (selector xor salt xor 0xffff87f4.toInt()) and 0xffff
      if (encoded[index].isNullOrEmpty()) return ""
      // Cached results return directly, so each slot is decoded at most once.
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      // Both starting keys subtract this shift from a byte of keySeed xor salt, and add 256 when
      // the result is negative, so each key stays in 0..255.
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = keySeed xor salt
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // Each key is rotated right by three bits within a byte and mixed with the char just
          // decoded, so every char depends on the earlier chars of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decoded[index] = result
      return result
    }
  }
}
