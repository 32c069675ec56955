/*
 * Starts a remote client's session for a project as a fixed series of stages under one telemetry
 * span. The project session block runs first on the EDT under the client's id, then per-client
 * protocol messages start flowing and a delivery block runs on the EDT, then project services
 * preload in the caller's scope, and last the client session block runs on the EDT. Each
 * withContext call suspends until its block returns, so every stage finishes before the next
 * begins. The span name and event names come from a companion decoder that XORs stored strings
 * with keys built from its arguments and caches each result.
 */
package com.jetbrains.rdserver.portProcess

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClientSessionStarter(
    private val appSession: RemoteAppSessionImpl,
    private val listenerManager: PerClientProtocolExtListenerManager,
    private val projectSession: RemoteProjectSessionImpl,
    private val solution: Solution,
    private val listener: RemoteClientSessionListener,
    private val lifetime: LifetimeDefinition,
) {
    /**
     * Errors from any stage mark the span as failed and are rethrown. Cancellation is rethrown
     * without marking the span.
     */
    suspend fun start(coroutineScope: CoroutineScope) {
        val spanBuilder = TelemetryManager.getTracer(RDCT).spanBuilder(decodeString(2080795427, 2080771020, 48526754694279L))
        val span = spanBuilder.startSpan()
        try {
            // The span stays current for all stages, and the scope returned by makeCurrent is
            // closed when the block exits.
            span.makeCurrent().use {
                // ModalityState.any() lets this block run on the EDT even while a modal dialog is
                // showing.
                withContext(
                    Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement(),
                    ProjectSessionStarter(listener, lifetime, projectSession)
                )

                span.addEvent(decodeString(2080795431, -2080790668, 48526754694279L))

                // Delivery starts only after the project session block has returned, so messages
                // reach a project session that is already set up.
                listenerManager.startDeliveringMessages(projectSession, solution)
                withContext(Dispatchers.EDT + ModalityState.any().asContextElement(), MessageDeliveryRunner(solution))

                span.addEvent(decodeString(2080795429, -2080799088, 48526754694279L))

                // Preloading uses the caller's scope rather than the EDT context used by the
                // stages around it.
                projectSession.preloadServices(coroutineScope)

                withContext(
                    Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement(),
                    ClientSessionRunner(listener, lifetime, projectSession, solution)
                )
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation uses this exception type, so cancelling is not recorded as an
            // error on the span.
            throw e
        } catch (e: Throwable) {
            span.setStatus(StatusCode.ERROR)
            throw e
        } finally {
            // Runs on success, failure and cancellation, so the span is always ended.
            span.end()
        }
    }

    private companion object {
        /**
         * Filled once by init and read by decodeString through a computed slot index.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache of decoded results for each slot, filled lazily on first request.
         */
        private val decodedStrings: Array<String?>

        // Per-string key offsets, selected by the first character of an encrypted string.
        private val KEY_TABLE = intArrayOf(
            98, 155, 71, 39, 237, 178, 30, 25, 22, 198,
            227, 205, 20, 181, 80, 173, 45, 65, 112, 55,
            203, 106, 177, 70, 215, 103, 166, 167, 150, 129,
            68, 168, 102, 204, 38, 252, 125, 115, 33, 83,
            4, 175, 27, 214, 179, 161, 153, 144, 210, 18,
            132, 138, 49, 249, 202, 57, 32, 230, 8, 6,
            123, 72, 139, 35, 24, 11, 58, 9, 248, 201,
            152, 120, 100, 183, 36, 212, 253, 172, 96, 117,
            148, 73, 64, 170, 207, 137, 197, 107, 26, 136,
            42, 104, 114, 185, 244, 171, 113, 60, 17, 142,
            53, 238, 135, 90, 28, 242, 74, 81, 52, 23,
            63, 226, 254, 14, 105, 216, 211, 206, 157, 195,
            131, 134, 219, 37, 119, 34, 209, 245, 47, 154,
            229, 147, 241, 193, 158, 48, 89, 164, 223, 156,
            77, 41, 12, 92, 184, 118, 218, 124, 59, 186,
            85, 140, 236, 239, 62, 149, 200, 5, 247, 79,
            99, 78, 16, 251, 1, 44, 86, 243, 128, 87,
            174, 199, 189, 146, 180, 76, 82, 234, 231, 2,
            222, 7, 54, 217, 97, 213, 95, 116, 191, 110,
            0, 188, 43, 50, 192, 126, 162, 75, 232, 88,
            187, 141, 250, 93, 196, 51, 225, 133, 233, 159,
            40, 3, 194, 145, 67, 220, 31, 21, 235, 221,
            246, 182, 255, 143, 61, 69, 127, 160, 121, 122,
            240, 91, 151, 29, 165, 66, 208, 101, 176, 130,
            46, 111, 15, 108, 19, 228, 224, 56, 10, 84,
            190, 94, 13, 163, 109, 169,
        )

        init {
            val strings = arrayOfNulls<String>(8)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var chunkLength = '\u001f'.code
            var position = -1
            var key = 91
            var secondBlob = false
            // Each record is a length character followed by that many characters.
            while (blobLength > 0) {
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles through seven values by character position, XORed together
                    // with the current blob key.
                    val mask = when (index % 7) {
                        0 -> 65
                        1 -> 2
                        2 -> 81
                        3 -> 85
                        4 -> 31
                        5 -> 64
                        else -> 75
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                // If input remains, the character at position gives the next record's length, and
                // the loop's increment skips over it.
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                // The second blob has its own key and first record length. Reaching its end stops
                // the loop.
                if (secondBlob) {
                    break
                }
                blob = ""
                blobLength = "".length
                chunkLength = '%'.code
                position = -1
                key = 40
                secondBlob = true
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(8)
        }

        /**
         * Stored strings are decoded with two running byte keys derived from mask, the low 32 bits
         * of seed, and a table offset.
         */
        private fun decodeString(selector: Int, mask: Int, seed: Long): String {
            val seedValue = seed.toInt()
            // Only the low 16 bits of the mixed value select the slot.
            val slot = (selector xor seedValue xor 0xffffafa4.toInt()) and 0xffff
            // A null or empty stored string returns an empty result, and nothing is cached.
            if (encryptedStrings[slot].isNullOrEmpty()) return ""
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The first stored character's low byte picks the offset subtracted from both
                // keys.
                val offset = KEY_TABLE[chars[0].code and 0xff]
                val mixed = mask xor seedValue
                // Subtraction can go negative and is wrapped into 0..255. For example, a low byte
                // of 10 and an offset of 30 give -20, which becomes 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each character, its key is
                // rotated right by 3 within a byte and XORed with the decoded character. For
                // example, key 1 and decoded code 0 give 32.
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // Interning makes repeated lookups of a slot return one shared instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
