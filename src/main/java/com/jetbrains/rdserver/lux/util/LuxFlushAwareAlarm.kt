/*
 * Runs a repeating check on a component adapter and, when flushes seem to have stalled, reports on
 * it and optionally repairs it. Once constructed, the alarm schedules a first check after a
 * configurable delay. Each check then reschedules itself at a fixed interval until the alarm is
 * disposed. notifyFlush records when the latest flush happened. inspect acts only if the adapter
 * is bound, has queued draw operations and has gone longer than the interval without a flush. It
 * then reads the window's repaint manager, buffer strategy, vsync flag and root pane state, and
 * depending on settings logs them, repairs each one, and calls the adapter's flush.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.codeWithMe.model.MethodTable
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * FlushAware - watches for draw operations that stay in the queue without a flush.
 *
 * If the adapter is bound, draw operations are collected and no flush was noticed for longer than the
 * configured interval, the alarm can report diagnostic information, try to recover the repaint manager,
 * buffer strategy, vsync and double buffering, and call flush itself.
 */
class LuxFlushAwareAlarm(
        private val adapter: LuxComponentAdapter
) : Alarm(adapter.disposable) {

    /**
     * Starts at construction time, so the first check measures the gap from creation until a real
     * flush is reported.
     */
    private var lastFlushTime = Instant.now()

    /**
     * Must be called on every flush; otherwise inspect treats the adapter as stalled whenever draw
     * operations are waiting and the interval has passed.
     */
    fun notifyFlush() {
        lastFlushTime = Instant.now()
    }

    private fun inspect() {
        // Passed unchanged to MethodTable.resolve, while its truncation to Int serves as the key
        // for every decryptString call in this method.
        val key = 114222809923211L
        val stringKey = key.toInt()
        // Elapsed milliseconds since the last recorded flush; for example a flush at 1000 ms and a
        // check at 1150 ms give 150, which exceeds the default interval of 100 and triggers
        // handling.
        val timeSinceLastFlush = Instant.now().toEpochMilli() - lastFlushTime.toEpochMilli()
        val drawOperationsCount = adapter.drawOperationsCollected()
        // All three conditions must hold; with zero collected draw operations nothing is waiting,
        // so a long quiet period without flushes causes no action.
        if (adapter.isBound &&
            drawOperationsCount > 0 &&
            timeSinceLastFlush > flushAwareIntervalMs) {
            val window = adapter.window
            // The window must implement RootPaneContainer for this cast to succeed.
            val rootPane = (window as RootPaneContainer).rootPane

            val repaintManager = RepaintManager.currentManager(window)!!
            // Reads a member of the repaint manager reflectively and keeps only the last piece of
            // its runtime class name; recovery later compares this name with an expected value to
            // decide whether to replace that member.
            val rdRepaintManager = repaintManager.fieldNamed(decryptString(-1845303212, -1845327044, stringKey))!!
                    .javaClass.name.split("").last()

            // A null strategy means the window has none yet, which the recovery step below treats
            // as needing one.
            val bufferStrategy = window.bufferStrategy

            val vsyncRequested = SwingUtilities3.isVsyncRequested(window)

            // The safe cast yields null when the member is missing or not a Boolean; recovery acts
            // only on an explicit false, so null leaves the root pane untouched.
            val doubleBuffered = rootPane?.fieldNamed(decryptString(-1845303214, -1845305772, stringKey)) as? Boolean

            // Produces one warning that combines the elapsed time, the draw count, an optional
            // note that a flush will be forced, and each piece of gathered state.
            if (flushAwareInformEnabled) {
                // The extra note appears only when a forced flush will actually follow further
                // down.
                val forceFlushMessage = if (flushAwareForceFlush) decryptString(-1845303213, 1845322669, stringKey) else ""
                logger.warn((decryptString(-1845303216, 1845317694, stringKey) + timeSinceLastFlush +
                        decryptString(-1845303215, 1845314448, stringKey) + drawOperationsCount +
                        decryptString(-1845303202, -1845327255, stringKey) + forceFlushMessage +
                        decryptString(-1845303201, -1845311338, stringKey) + rdRepaintManager +
                        decryptString(-1845303204, -1845309074, stringKey) + bufferStrategy +
                        decryptString(-1845303203, 1845311555, stringKey) + vsyncRequested +
                        decryptString(-1845303206, 1845308007, stringKey) + doubleBuffered +
                        decryptString(-1845303205, -1845298698, stringKey)).trimIndent())
            }

            // Each recovery step logs what it checks and changes state only when its check fails,
            // so a healthy window is logged but left as is.
            if (flushAwareAutoRecovery) {
                logger.info(decryptString(-1845303208, -1845301752, stringKey))
                logger.info(decryptString(-1845303207, 1845317202, stringKey))
                if (rdRepaintManager != decryptString(-1845303226, -1845307365, stringKey)) {
                    logger.info(decryptString(-1845303225, -1845306788, stringKey))
                    // Looks up the no-argument constructor of a class named by a decoded string,
                    // to build a replacement for the repaint manager's member.
                    val defaultRepaintManagerConstructor =
                            Class.forName(decryptString(-1845303228, 1845311232, stringKey)).getDeclaredConstructor()
                    val accessibleArguments = MethodTable.arguments(true)
                    // Applies the first resolved method to the constructor with a single true
                    // argument, before the constructor is used to create an instance.
                    invokeUnwrapped(MethodTable.resolve(-4868481469691922298L, key), defaultRepaintManagerConstructor, accessibleArguments)
                    val constructorArguments = MethodTable.arguments(*arrayOf<Any?>())
                    // The second resolved method, called with no arguments on the same
                    // constructor, returns the new instance, which is then written into the
                    // repaint manager.
                    val newRepaintManager = invokeUnwrapped(MethodTable.resolve(-4862352906905937139L, key),
                            defaultRepaintManagerConstructor, constructorArguments)
                    repaintManager.setField(decryptString(-1845303227, 1845297902, stringKey), newRepaintManager)
                }
                logger.info(decryptString(-1845303230, -1845300376, stringKey))
                if (bufferStrategy == null) {
                    logger.info(decryptString(-1845303229, -1845306279, stringKey))
                    // Requests a strategy with two buffers.
                    window.createBufferStrategy(2)
                }
                logger.info(decryptString(-1845303232, -1845305889, stringKey))
                if (!vsyncRequested) {
                    logger.info(decryptString(-1845303231, 1845311889, stringKey))
                    SwingUtilities3.setVsyncRequested(window, true)
                }
                logger.info(decryptString(-1845303218, -1845312606, stringKey))
                // Reaching a false value means fieldNamed ran on a non-null root pane, so rootPane
                // is non-null inside this branch.
                if (doubleBuffered == false) {
                    logger.info(decryptString(-1845303217, -1845318256, stringKey))
                    rootPane.setField(decryptString(-1845303220, 1845299279, stringKey), true)
                }
            }

            // Runs after recovery, so the forced flush uses whatever state was just repaired; it
            // also runs when auto recovery is off.
            if (flushAwareForceFlush) {
                adapter.flush()
            }
        }

        // The superclass ties this alarm to adapter.disposable, so disposing the adapter stops the
        // cycle here.
        if (!isDisposed) {
            schedule(flushAwareIntervalMs)
        }
    }

    private fun schedule(delay: Int) {
        // ModalityState.any() lets the check run even while a modal dialog is open, so a stall is
        // still noticed then.
        addRequest({ inspect() }, delay, ModalityState.any())
    }

    companion object {
        /**
         * Key used for the property lookups and for decoding the companion's own strings.
         */
        private const val STATIC_KEY = 72456453160445L

        private val logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)

        // Encoded string pool and the lazily filled cache of decoded entries
        private val encodedStrings: Array<String?> = decodeStringPool()
        /**
         * The cache has the same 40 slots as the pool, and both must be initialized before the
         * property initializers below call decryptString; companion members initialize in the
         * order they are declared.
         */
        private val decodedStrings = arrayOfNulls<String>(40)

        private val FLUSH_AWARE_ENABLED_KEY = decryptString(354855682, -354844761, STATIC_KEY.toInt())
        private val FLUSH_AWARE_INFORM_KEY = decryptString(354855683, 354870275, STATIC_KEY.toInt())
        private val FLUSH_AWARE_INTERVAL_KEY = decryptString(354855684, -354865264, STATIC_KEY.toInt())
        private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decryptString(354855685, -354864641, STATIC_KEY.toInt())
        private val FLUSH_AWARE_FORCE_FLUSH_KEY = decryptString(354855686, 354876300, STATIC_KEY.toInt())
        private val FLUSH_AWARE_AUTO_RECOVERY = decryptString(354855687, -354876673, STATIC_KEY.toInt())

        /**
         * Invokes a resolved static method (null receiver) with the key as its only argument; a
         * null result means the setting is absent and the caller falls back to its default.
         */
        private fun getPropertyValue(propertyKey: String): String? =
                invokeUnwrapped(MethodTable.resolve(-273453004369490716L, STATIC_KEY), null,
                        MethodTable.arguments(propertyKey)) as String?

        private val flushAwareEnabled =
                getPropertyValue(decryptString(354855739, 354856315, STATIC_KEY.toInt()))?.toBoolean() ?: true

        /**
         * toBoolean gives true only for the text true in any letter case; any other present value
         * means false, and an absent value means the default true.
         */
        private val flushAwareInformEnabled =
                getPropertyValue(decryptString(354855740, 354855225, STATIC_KEY.toInt()))?.toBoolean() ?: true

        /**
         * The interval is both the stall threshold and the delay between checks; toIntOrNull turns
         * non-numeric text into the default of 100.
         */
        private val flushAwareIntervalMs =
                getPropertyValue(decryptString(354855741, -354859659, STATIC_KEY.toInt()))?.toIntOrNull() ?: 100

        /**
         * Delay before the very first check, 2000 ms by default, so startup has time to produce
         * its first flush.
         */
        private val flushAwareFirstFlushDelayMs =
                getPropertyValue(decryptString(354855742, -354874856, STATIC_KEY.toInt()))?.toIntOrNull() ?: 2000

        private val flushAwareForceFlush =
                getPropertyValue(decryptString(354855743, 354854796, STATIC_KEY.toInt()))?.toBoolean() ?: true

        private val flushAwareAutoRecovery =
                getPropertyValue(decryptString(354855680, 354875903, STATIC_KEY.toInt()))?.toBoolean() ?: true

        /**
         * Searches the runtime class's Kotlin member properties by exact name and returns null
         * when there is no match, rather than throwing.
         */
        private fun Any.fieldNamed(name: String): Any? {
            val field = this::class.memberProperties.find { it.name == name } as? KProperty1<Any, *>

            if (field != null) {
                field.isAccessible = true // This is the magic that allows access to private members
                return field.get(this)
            }

            return null
        }

        // Calls a reflectively resolved method and rethrows the exception thrown by the target itself
        private fun invokeUnwrapped(method: Method, receiver: Any?, arguments: Array<out Any?>) =
                try {
                    method.invoke(receiver, *arguments)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }

        // Splits the packed segments into length-prefixed entries and unmasks each entry
        private fun decodeStringPool(): Array<String?> {
            // Entries are packed back to back: the first has the length given in the triple, and
            // every later entry is preceded by one character whose code is its length. For
            // example, with a first length of 7, characters 0 to 6 form entry 0 and character 7
            // holds the length L of entry 1, which spans the next L characters.
            val pool = arrayOfNulls<String>(40)
            var count = 0
            for ((segment, firstLength, segmentKey) in listOf(Triple("", 7, 36), Triple("", 25, 117))) {
                var start = 0
                var length = firstLength
                while (segment.isNotEmpty()) {
                    val chars = segment.substring(start, start + length).toCharArray()
                    for (i in chars.indices) {
                        // Each character is unmasked with the segment key combined with a mask
                        // chosen by its position within the entry, repeating every 7 characters.
                        chars[i] = (chars[i].code xor (segmentKey xor poolMask(i % 7))).toChar()
                    }
                    pool[count++] = String(chars).intern()
                    start += length
                    // Stops once the read position reaches the end of the segment, so no length
                    // character is read past the end.
                    if (start >= segment.length) break
                    length = segment[start].code
                    start++
                }
            }
            return pool
        }

        /**
         * Positions 0 to 5 have their own values, and position 6 (the only other value of i % 7)
         * takes the else branch.
         */
        private fun poolMask(position: Int): Int = when (position) {
            0 -> 51; 1 -> 121; 2 -> 82; 3 -> 127; 4 -> 17; 5 -> 58
            else -> 45
        }

        // Decodes a pool entry once and caches it
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of index, key and the constant combined by xor select the slot.
            val slot = (index xor key xor 0x56dd) and 0xffff
            // A missing or empty entry returns an empty string and is not cached.
            if (encodedStrings[slot].isNullOrEmpty()) return ""
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The low byte of the first character, passed through the substitution table,
                // gives an offset that is subtracted from both starting keys.
                val offset = substitution(chars[0].code and 0xff)
                val mixed = seed xor key
                // The result wraps into 0..255; for example 10 - 30 = -20 becomes 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key starts from the second byte of seed xor key, with the same
                // offset and wrap.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 (for example 0x01 becomes 0x20) and
                        // mixes in the decoded character. Each character therefore depends on the
                        // previous one at the same parity, so decoding must run from left to
                        // right.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The interned result is cached, so later calls with the same slot skip decoding.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }

        /**
         * The argument is always masked to 0..255 before this call, so the else branch is reached
         * only for 255.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 26; 1 -> 83; 2 -> 233; 3 -> 79; 4 -> 247; 5 -> 166; 6 -> 194; 7 -> 82; 8 -> 67; 9 -> 31
            10 -> 34; 11 -> 39; 12 -> 180; 13 -> 21; 14 -> 16; 15 -> 199; 16 -> 158; 17 -> 201; 18 -> 7; 19 -> 135
            20 -> 126; 21 -> 249; 22 -> 244; 23 -> 254; 24 -> 155; 25 -> 115; 26 -> 191; 27 -> 219; 28 -> 43; 29 -> 181
            30 -> 151; 31 -> 41; 32 -> 202; 33 -> 45; 34 -> 124; 35 -> 216; 36 -> 246; 37 -> 113; 38 -> 121; 39 -> 38
            40 -> 76; 41 -> 232; 42 -> 204; 43 -> 236; 44 -> 168; 45 -> 187; 46 -> 102; 47 -> 167; 48 -> 11; 49 -> 173
            50 -> 56; 51 -> 59; 52 -> 9; 53 -> 107; 54 -> 237; 55 -> 255; 56 -> 128; 57 -> 193; 58 -> 28; 59 -> 160
            60 -> 64; 61 -> 23; 62 -> 101; 63 -> 140; 64 -> 172; 65 -> 171; 66 -> 87; 67 -> 234; 68 -> 252; 69 -> 98
            70 -> 253; 71 -> 176; 72 -> 231; 73 -> 221; 74 -> 99; 75 -> 207; 76 -> 20; 77 -> 93; 78 -> 150; 79 -> 29
            80 -> 188; 81 -> 92; 82 -> 210; 83 -> 6; 84 -> 77; 85 -> 170; 86 -> 153; 87 -> 141; 88 -> 183; 89 -> 14
            90 -> 130; 91 -> 63; 92 -> 200; 93 -> 136; 94 -> 94; 95 -> 144; 96 -> 215; 97 -> 24; 98 -> 224; 99 -> 104
            100 -> 149; 101 -> 133; 102 -> 235; 103 -> 154; 104 -> 0; 105 -> 123; 106 -> 184; 107 -> 51; 108 -> 78; 109 -> 52
            110 -> 175; 111 -> 40; 112 -> 209; 113 -> 3; 114 -> 13; 115 -> 32; 116 -> 185; 117 -> 213; 118 -> 27; 119 -> 148
            120 -> 95; 121 -> 229; 122 -> 84; 123 -> 156; 124 -> 90; 125 -> 74; 126 -> 19; 127 -> 241; 128 -> 182; 129 -> 12
            130 -> 159; 131 -> 203; 132 -> 54; 133 -> 127; 134 -> 169; 135 -> 240; 136 -> 2; 137 -> 132; 138 -> 85; 139 -> 22
            140 -> 152; 141 -> 248; 142 -> 118; 143 -> 17; 144 -> 57; 145 -> 189; 146 -> 18; 147 -> 139; 148 -> 71; 149 -> 100
            150 -> 61; 151 -> 37; 152 -> 15; 153 -> 116; 154 -> 164; 155 -> 214; 156 -> 5; 157 -> 25; 158 -> 96; 159 -> 177
            160 -> 36; 161 -> 179; 162 -> 226; 163 -> 205; 164 -> 147; 165 -> 49; 166 -> 165; 167 -> 62; 168 -> 91; 169 -> 88
            170 -> 110; 171 -> 243; 172 -> 35; 173 -> 161; 174 -> 142; 175 -> 70; 176 -> 195; 177 -> 186; 178 -> 225; 179 -> 50
            180 -> 97; 181 -> 69; 182 -> 111; 183 -> 242; 184 -> 245; 185 -> 250; 186 -> 72; 187 -> 251; 188 -> 105; 189 -> 239
            190 -> 60; 191 -> 106; 192 -> 119; 193 -> 137; 194 -> 65; 195 -> 218; 196 -> 163; 197 -> 73; 198 -> 1; 199 -> 46
            200 -> 131; 201 -> 86; 202 -> 146; 203 -> 143; 204 -> 134; 205 -> 112; 206 -> 174; 207 -> 66; 208 -> 238; 209 -> 120
            210 -> 48; 211 -> 138; 212 -> 178; 213 -> 8; 214 -> 103; 215 -> 192; 216 -> 222; 217 -> 197; 218 -> 30; 219 -> 4
            220 -> 33; 221 -> 42; 222 -> 145; 223 -> 58; 224 -> 125; 225 -> 162; 226 -> 47; 227 -> 75; 228 -> 230; 229 -> 117
            230 -> 220; 231 -> 53; 232 -> 212; 233 -> 198; 234 -> 108; 235 -> 114; 236 -> 122; 237 -> 129; 238 -> 81; 239 -> 208
            240 -> 10; 241 -> 80; 242 -> 211; 243 -> 206; 244 -> 217; 245 -> 68; 246 -> 190; 247 -> 196; 248 -> 223; 249 -> 55
            250 -> 157; 251 -> 44; 252 -> 89; 253 -> 109; 254 -> 228
            else -> 227
        }
    }

    /**
     * Declared after lastFlushTime, so its initializer has already run; when the feature is
     * disabled nothing is ever scheduled and inspect never runs.
     */
    init {
        if (flushAwareEnabled) {
            schedule(flushAwareFirstFlushDelayMs)
        }
    }
}
