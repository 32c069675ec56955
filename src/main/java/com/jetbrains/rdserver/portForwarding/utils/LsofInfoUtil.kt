/*
 * Finds the process IDs that hold a given port on Linux by running an external command and parsing
 * its text output. getPidsUsingPort is the entry point: it checks the OS, probes for lsof through
 * a shell, runs a port-specific command through getOutputInOneMinute, and turns the output lines
 * into integers. Every log message, the command prefix and the parsing patterns come from
 * decryptString. decryptString reads a fixed table filled once during object initialization and
 * caches each decoded entry by slot. Blocking process work runs on Dispatchers.IO, so the public
 * method must be called from a coroutine.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.util.concurrent.TimeUnit

@ApiStatus.Experimental @ApiStatus.Internal
object LsofInfoUtil {

    /**
     * Holds raw entries filled by init, indexed by slot; a slot whose computed index is 22 or more
     * would throw when read.
     */
    private val stringTable = arrayOfNulls<String>(22)
    /**
     * Lazily filled decoded copies of stringTable, same indices; a null entry means the slot is
     * not decoded yet.
     */
    private val stringCache = arrayOfNulls<String>(22)

    init {
        // Unpacks the encoded string table from two length-prefixed chunks
        var count = 0
        // Each chunk in data is preceded by one char giving its length, except the first chunk,
        // whose length starts as 16.
        var data = ""
        var length = data.length
        var chunkLength = 16
        // Starts at -1 so the increment at the top of the loop skips the length char and lands on
        // the first char of the chunk.
        var position = -1
        var seed = 119
        var lastPart = false
        while (length > 0) {
            position++
            val chars = data.substring(position, position + chunkLength).toCharArray()
            for (i in chars.indices) {
                // The mask repeats every seven characters; for example, index 9 uses the same mask
                // as index 2 because 9 % 7 = 2.
                val mask = when (i % 7) {
                    0 -> 106
                    1 -> 55
                    2 -> 110
                    3 -> 44
                    4 -> 25
                    5 -> 103
                    else -> 91
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            // count is never reset, so the two parts together must not produce more than 22
            // entries or this store goes out of bounds.
            stringTable[count++] = String(chars).intern()
            position += chunkLength
            // After the chunk, position points at the next length char; reading its code sets the
            // size of the following chunk.
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            // The second part is the last one, so the loop stops here instead of resetting the
            // state again.
            if (lastPart) break
            // Switches to the second part with its own starting chunk size and seed; the same mask
            // cycle is reused.
            data = ""
            length = data.length
            chunkLength = 3
            position = -1
            seed = 4
            lastPart = true
        }
    }

    /**
     * Asks a shell whether lsof resolves on PATH; `command -v` exits with 0 only when the name is
     * found.
     */
    private suspend fun isLsofAvailable(): Boolean {
        return try {
            val runtime = Runtime.getRuntime()
            withContext(Dispatchers.IO) {
                runtime.exec(arrayOf("sh", "-c", "command -v lsof")).waitFor()
            }
                .let { it == 0 }
        }
        catch (e: IOException) {
            // An IOException here means the shell itself could not be started, which is reported
            // as the tool being unavailable.
            Logger.getInstance(LsofInfoUtil::class.java).warn(decryptString(-1515912192, -1515904637, -1515889326), e)
            false
        }
    }

    /**
     * Returns null on a non-Linux system, when lsof is missing, or when the command times out.
     * Otherwise it returns the parsed IDs, which may be an empty list.
     */
    suspend fun getPidsUsingPort(port: Int): List<Int>? {
        if (!SystemInfo.isLinux) {
            Logger.getInstance(LsofInfoUtil::class.java).info(decryptString(1991092385, 1991108474, 1991111158))
            return null
        }
        if (!isLsofAvailable()) {
            Logger.getInstance(LsofInfoUtil::class.java).info(decryptString(1991092384, -1991100542, 1991111158))
            return null
        }

        // The command is a decoded prefix with the decimal port appended. Runtime.exec(String)
        // splits it on whitespace and runs it without a shell.
        val pidUsingPort = decryptString(1991092387, -1991096078, 1991111158) + port
        val rawPids = withContext(Dispatchers.IO) {
            getOutputInOneMinute(pidUsingPort)
        } ?: return null
        // Keeps only lines that contain a decoded marker. Each kept line is split on a decoded
        // pattern, and the first all-digit token is taken. `first` throws if a kept line has no
        // such token. A digit token too large for Int, such as 99999999999, becomes null in
        // toIntOrNull and is dropped.
        return rawPids.split("\n").asSequence()
            .filter { decryptString(185158233, -185165083, 185144088) in it }
            .map { line ->
                decryptString(-1975273092, -1975285883, -1975263173).toRegex().split(line)
                    .first { part -> part.isNotEmpty() && part.all { char -> char.isDigit() } }
            }.map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull { it.toIntOrNull() }
            .toList()
    }

    /**
     * Fixes the timeout at 60 seconds for the caller above.
     */
    private fun getOutputInOneMinute(command: String): String? = getOutputInNSeconds(command, 60)

    /**
     * Blocks the calling thread, so callers wrap it in Dispatchers.IO.
     */
    private fun getOutputInNSeconds(command: String, seconds: Long): String? {
        val runtime = Runtime.getRuntime()
        val process = runtime.exec(command)
        // waitFor with a timeout returns false if the process is still running when the time runs
        // out.
        val processExitedInTime =
            process.waitFor(seconds, TimeUnit.SECONDS)
        if (!processExitedInTime) {
            Logger.getInstance(LsofInfoUtil::class.java).warn(
                decryptString(1326492076, -1326499785, 1326510327) + command +
                    decryptString(1326492077, 1326507720, 1326510327) + seconds +
                    decryptString(1326492078, 1326482073, 1326510327))
            // The process is stopped so it does not outlive the timeout; null tells
            // getPidsUsingPort to give up.
            process.destroy()
            return null
        }
        // A non-zero exit only produces a warning; the output is still read and returned, so
        // partial results are parsed anyway.
        process.exitValue().let {
            if (it != 0) {
                Logger.getInstance(LsofInfoUtil::class.java).warn(command + decryptString(1326492079, -1326497741, 1326510327) + it)
            }
        }
        // The process has exited, so readAllBytes returns everything written to stdout.
        val output = process.inputStream.readAllBytes().decodeToString()
        Logger.getInstance(LsofInfoUtil::class.java).info(command + decryptString(1326492073, -1326484424, 1326510327) + output)
        // Stderr is read after stdout and only logged with its length; it never affects the
        // result.
        val errorOutput = process.errorStream.readAllBytes().decodeToString()
        Logger.getInstance(LsofInfoUtil::class.java).info(
            command + decryptString(1326492075, 1326505174, 1326510327) + errorOutput.length +
                decryptString(1326492084, 1326485573, 1326510327) + errorOutput)
        return output
    }

    // Decodes an entry of the encoded string table and caches the result
    private fun decryptString(id: Int, key: Int, seed: Int): String {
        // The 16-bit mask bounds the value, but only results below 22 are valid indices into the
        // tables.
        val slot = (id xor seed xor 0x5953) and 0xffff
        // Returns an empty result without touching the cache when init left the slot null or
        // empty.
        if (stringTable[slot].isNullOrEmpty()) return ""
        // Each slot is decoded at most once per cached result; later calls with the same slot
        // return the cached string whatever key is passed.
        if (stringCache[slot] == null) {
            val chars = stringTable[slot]!!.toCharArray()
            // The offset is chosen by the low byte of the entry's first raw char, before any
            // decoding.
            val offset = when (chars[0].code and 0xff) {
                0 -> 47
                1 -> 206
                2 -> 244
                3 -> 90
                4 -> 199
                5 -> 26
                6 -> 226
                7 -> 57
                8 -> 235
                9 -> 82
                10 -> 32
                11 -> 68
                12 -> 73
                13 -> 119
                14 -> 236
                15 -> 43
                16 -> 233
                17 -> 109
                18 -> 145
                19 -> 104
                20 -> 3
                21 -> 216
                22 -> 95
                23 -> 198
                24 -> 103
                25 -> 53
                26 -> 230
                27 -> 203
                28 -> 162
                29 -> 7
                30 -> 74
                31 -> 38
                32 -> 152
                33 -> 132
                34 -> 16
                35 -> 165
                36 -> 253
                37 -> 31
                38 -> 196
                39 -> 177
                40 -> 134
                41 -> 246
                42 -> 22
                43 -> 75
                44 -> 255
                45 -> 130
                46 -> 94
                47 -> 180
                48 -> 63
                49 -> 172
                50 -> 211
                51 -> 93
                52 -> 110
                53 -> 10
                54 -> 5
                55 -> 83
                56 -> 200
                57 -> 2
                58 -> 205
                59 -> 170
                60 -> 28
                61 -> 129
                62 -> 105
                63 -> 19
                64 -> 189
                65 -> 214
                66 -> 179
                67 -> 209
                68 -> 197
                69 -> 67
                70 -> 187
                71 -> 125
                72 -> 212
                73 -> 88
                74 -> 137
                75 -> 76
                76 -> 227
                77 -> 231
                78 -> 163
                79 -> 160
                80 -> 23
                81 -> 215
                82 -> 126
                83 -> 166
                84 -> 178
                85 -> 138
                86 -> 146
                87 -> 213
                88 -> 184
                89 -> 81
                90 -> 164
                91 -> 237
                92 -> 51
                93 -> 135
                94 -> 151
                95 -> 25
                96 -> 158
                97 -> 30
                98 -> 96
                99 -> 24
                100 -> 49
                101 -> 251
                102 -> 150
                103 -> 149
                104 -> 72
                105 -> 185
                106 -> 84
                107 -> 118
                108 -> 239
                109 -> 208
                110 -> 218
                111 -> 133
                112 -> 201
                113 -> 241
                114 -> 190
                115 -> 124
                116 -> 100
                117 -> 136
                118 -> 217
                119 -> 40
                120 -> 225
                121 -> 175
                122 -> 45
                123 -> 91
                124 -> 18
                125 -> 167
                126 -> 238
                127 -> 243
                128 -> 114
                129 -> 48
                130 -> 17
                131 -> 33
                132 -> 140
                133 -> 20
                134 -> 21
                135 -> 168
                136 -> 250
                137 -> 86
                138 -> 0
                139 -> 139
                140 -> 159
                141 -> 123
                142 -> 37
                143 -> 143
                144 -> 107
                145 -> 154
                146 -> 78
                147 -> 101
                148 -> 186
                149 -> 176
                150 -> 169
                151 -> 36
                152 -> 11
                153 -> 89
                154 -> 27
                155 -> 131
                156 -> 195
                157 -> 247
                158 -> 64
                159 -> 128
                160 -> 232
                161 -> 15
                162 -> 173
                163 -> 69
                164 -> 242
                165 -> 71
                166 -> 112
                167 -> 144
                168 -> 229
                169 -> 35
                170 -> 14
                171 -> 171
                172 -> 99
                173 -> 54
                174 -> 234
                175 -> 249
                176 -> 155
                177 -> 55
                178 -> 174
                179 -> 121
                180 -> 219
                181 -> 65
                182 -> 252
                183 -> 141
                184 -> 191
                185 -> 46
                186 -> 220
                187 -> 60
                188 -> 202
                189 -> 42
                190 -> 98
                191 -> 92
                192 -> 207
                193 -> 117
                194 -> 192
                195 -> 1
                196 -> 157
                197 -> 115
                198 -> 193
                199 -> 106
                200 -> 59
                201 -> 153
                202 -> 52
                203 -> 87
                204 -> 77
                205 -> 58
                206 -> 29
                207 -> 248
                208 -> 85
                209 -> 188
                210 -> 127
                211 -> 116
                212 -> 79
                213 -> 122
                214 -> 39
                215 -> 183
                216 -> 12
                217 -> 61
                218 -> 204
                219 -> 161
                220 -> 228
                221 -> 97
                222 -> 120
                223 -> 56
                224 -> 13
                225 -> 50
                226 -> 254
                227 -> 221
                228 -> 142
                229 -> 156
                230 -> 70
                231 -> 108
                232 -> 34
                233 -> 6
                234 -> 148
                235 -> 245
                236 -> 194
                237 -> 8
                238 -> 62
                239 -> 9
                240 -> 102
                241 -> 222
                242 -> 41
                243 -> 240
                244 -> 44
                245 -> 113
                246 -> 80
                247 -> 111
                248 -> 182
                249 -> 66
                250 -> 4
                251 -> 147
                252 -> 224
                253 -> 223
                254 -> 181
                else -> 210
            }
            // The low byte of key xor seed feeds the even-position key and the second byte feeds
            // the odd-position key; the higher 16 bits are ignored.
            val mixed = key xor seed
            // The subtraction wraps into 0..255. For example, a low byte of 10 with an offset of
            // 50 gives -40, which the next line moves to 216.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) oddKey += 256
            // Even and odd positions each use their own running key, so the chars must be
            // processed in order from index 0.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits, then mixed with the char just
                    // decoded. For example, key 1 becomes (0 or 32) = 32 before the xor.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The decoded string is interned and stored so later calls for this slot skip the loop
            // above.
            stringCache[slot] = String(chars).intern()
        }
        // The slot is non-null here because the branch above fills it whenever it was null.
        return stringCache[slot]!!
    }
}
