/*
 * Checks whether a requested forwarded port may be added next to the ports already forwarded, and
 * returns a PortForwardingResult naming the first problem found, or null when the port passes.
 * validatePort sends each port by its configuration kind: global and per-client direct ports go to
 * the backend-side checks, per-client reversed ports to the frontend-side checks, and exposed
 * ports only to the range check. The direct and reversed paths run in a fixed order (range, then
 * duplicate, then cycle) and stop at the first failure. Error and debug messages come from
 * decodeString, which fills a per-slot cache held by the object on first use.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

object ForwardedPortValidator {

    /**
     * Built once when the object is initialized; decodeString returns an empty string for any slot
     * here that is null or empty.
     */
    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * Per-slot cache of decoded text, the same size as the table; a slot stays null until
     * decodeString first decodes it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(8)

    private val logger: Logger = Logger.getInstance(ForwardedPortValidator::class.java)

    /**
    * Validate port to forward and return a [PortForwardingResult] if invalid is detected.
    *   Port requested should be in valid port range
    *   forwarded ports should not contain port to forward
    *   port to forward should not cause cyclic forwarding
    * */
    fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
        // The branches are tested in order, so a configuration that matches more than one
        // predicate takes the first. One that matches none reaches error(), which throws
        // IllegalStateException with the configuration's class name appended.
        val validationResult: PortForwardingResult? = when {
            isGlobalForwardedPort(port.configuration) || isPerClientDirectForwardedPort(
                port.configuration
            ) -> validateDirectPort(ports, port)
            isPerClientReversedForwardedPort(port.configuration) -> validateReversePort(
                ports,
                port
            )
            isExposedPort(port.configuration) -> validateExposedPort(port)
            else -> error(decodeString(-81885789, -81871831, 124494003907555L.toInt()) + port.configuration::class.simpleName)
        }

        // The guard skips building the message, including the decodeString call and the result's
        // toString, when debug logging is off.
        if (logger.isDebugEnabled) {
            logger.debug(decodeString(-81885790, -81860653, 124494003907555L.toInt()) + validationResult)
        }

        return validationResult
    }

    /**
     * Takes a raw number, so callers can use it without a ForwardedPort. It returns null inside
     * PortForwardingConfiguration.validPortsRange; otherwise it returns a PortOutOfValidRange that
     * carries both the number and the range.
     */
    fun validatePortInRange(portNumber: Int): PortForwardingResult? {
        return if (portNumber in PortForwardingConfiguration.validPortsRange) {
            null
        }
        else PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
    }

    /**
     * Checks a global or per-client direct port, keyed by its targetPortNumber, against the
     * existing ports on the backend side.
     */
    private fun validateDirectPort(forwardedPorts: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        val localPort = when {
            isGlobalForwardedPort(forwardedPort.configuration) || isPerClientDirectForwardedPort(forwardedPort.configuration) -> {
                forwardedPort.targetPortNumber
            }
            else -> throw IllegalArgumentException(decodeString(-198802429, -198782910, 41115920706117L.toInt()) + forwardedPort.configuration.javaClass.simpleName)
        }

        // The range check runs first, so an out-of-range number is reported as such and is never
        // reported as a duplicate or a cycle.
        validatePortInRange(localPort)?.let {
            return it
        }

        // Any matching backend-side port makes this one a duplicate. This check comes before the
        // cycle test, so a port that is both is reported as already forwarded.
        if (ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, localPort).isNotEmpty()) {
            return PortForwardingResult.PortAlreadyForwarded(targetPort = localPort)
        }

        if (isBackendCyclicForwarding(forwardedPorts, localPort)) {
            return PortForwardingResult.CyclicForwardingError(targetPort = localPort)
        }

        return null
    }

    /**
     * Mirrors validateDirectPort for per-client reversed ports, but uses the frontend-side filter
     * and cycle test.
     */
    private fun validateReversePort(forwardedPorts: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        if (!isPerClientReversedForwardedPort(forwardedPort.configuration)) {
            throw IllegalArgumentException(decodeString(-206667517, 206641147, 14379757154116L.toInt()) + forwardedPort.configuration.javaClass.simpleName)
        }
        val localPort = forwardedPort.targetPortNumber

        validatePortInRange(localPort)?.let {
            return it
        }

        if (ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, localPort).isNotEmpty()) {
            return PortForwardingResult.PortAlreadyForwarded(targetPort = localPort)
        }

        if (isFrontendCyclicForwarding(forwardedPorts, localPort)) {
            return PortForwardingResult.CyclicForwardingError(targetPort = localPort)
        }

        return null
    }

    /**
     * Exposed ports are only range-checked; they are never compared against the existing ports for
     * duplicates or cycles.
     */
    private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
        if (!isExposedPort(forwardedPort.configuration)) {
            throw IllegalArgumentException(decodeString(-1227721893, 1227744519, 51789943397663L.toInt()) + forwardedPort.configuration::class.simpleName)
        }
        val localPort = forwardedPort.targetPortNumber

        return validatePortInRange(localPort)
    }

    private fun isCyclicForwarding(forwardedPorts: List<ForwardedPort>, portToForward: Int): Boolean {
        if (isBackendCyclicForwarding(forwardedPorts, portToForward)) return true

        if (isFrontendCyclicForwarding(forwardedPorts, portToForward)) return true

        return false
    }

    /**
     * Looks for a DIRECT port selected by target number and a REVERSED port selected by
     * counterpart number that pair up under isPortsCauseCyclicForwarding. Example: for
     * portToForward 8080, a DIRECT port with target 8080 and counterpart 8080 paired with a
     * REVERSED port with target 8080 and counterpart 8080 matches on both numbers and returns
     * true.
     */
    private fun isBackendCyclicForwarding(forwardedPorts: List<ForwardedPort>, portToForward: Int): Boolean {
        val connectedDirectPorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(
            forwardedPorts = forwardedPorts,
            portDirection = PortDirectionType.DIRECT,
            portNumber = portToForward
        )
        // Exiting early when either side has no candidates skips the second filter and the
        // pairwise loop.
        if (connectedDirectPorts.isEmpty()) return false

        val connectedReversePorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(
            forwardedPorts = forwardedPorts,
            portDirection = PortDirectionType.REVERSED,
            portNumber = portToForward
        )
        if (connectedReversePorts.isEmpty()) return false

        // Compares every direct candidate with every reverse candidate. Because forEach is inline,
        // return leaves the whole function on the first matching pair.
        connectedDirectPorts.forEach { directPort ->
            connectedReversePorts.forEach { reversePort ->
                if (isPortsCauseCyclicForwarding(directPort, reversePort)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Runs the same search as isBackendCyclicForwarding with the filter roles swapped: DIRECT
     * candidates are taken by counterpart number and REVERSED candidates by target number.
     */
    private fun isFrontendCyclicForwarding(forwardedPorts: List<ForwardedPort>, port: Int): Boolean {
        val connectedDirectPorts = ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(
            forwardedPorts = forwardedPorts,
            portDirection = PortDirectionType.DIRECT,
            portNumber = port
        )
        if (connectedDirectPorts.isEmpty()) return false

        val connectedReversePorts = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(
            forwardedPorts = forwardedPorts,
            portDirection = PortDirectionType.REVERSED,
            portNumber = port
        )
        if (connectedReversePorts.isEmpty()) return false

        connectedDirectPorts.forEach { directPort ->
            connectedReversePorts.forEach { reversePort ->
                if (isPortsCauseCyclicForwarding(directPort, reversePort)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * A pair counts as a cycle only when both the target numbers and the counterpart numbers are
     * equal. If only one of the two matches, the result is false.
     */
    private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
        if (directPort.targetPortNumber != reversePort.targetPortNumber)
            return false

        if (directPort.counterpartPortNumber != reversePort.counterpartPortNumber)
            return false

        return true
    }

    // Builds the encoded string table from two length-prefixed, XOR-masked segments.
    private fun decodeStringTable(): Array<String?> {
        // The count is shared by both segments, so the second segment's strings follow the first's
        // in the table. The chunks of both segments together must number at most eight to fit.
        val table = arrayOfNulls<String>(8)
        var count = 0
        for (segment in 0..1) {
            val data = if (segment == 0) "" else ""
            if (data.isEmpty()) continue
            val key = if (segment == 0) 41 else 5
            var chunkLength = if (segment == 0) 5 else 'C'.code
            var offset = -1
            // The first chunk's length is chunkLength's starting value. Each later chunk is
            // preceded by one character whose code gives its length, and the offset++ at the top
            // of the loop steps past that character.
            while (true) {
                offset++
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                var j = 0
                do {
                    val mask = when (j % 7) {
                        0 -> 39
                        1 -> 57
                        2 -> 44
                        3 -> 98
                        4 -> 122
                        5 -> 64
                        else -> 47
                    }
                    // Each character is XORed with the segment key combined with a mask that
                    // cycles through seven values by position; XORing again with the same values
                    // gives back the input.
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                table[count++] = String(chars).intern()
                offset += chunkLength
                // The loop ends once the offset moves past the segment's end, so the segment must
                // end exactly after its last chunk.
                if (offset >= data.length) break
                chunkLength = data[offset].code
            }
        }
        return table
    }

    // Decodes one entry of the encoded string table and caches the result.
    private fun decodeString(index: Int, key: Int, seed: Int): String {
        // The slot is the low 16 bits of index, seed and a fixed constant XORed together; any
        // result of 8 or more would fail the array access below.
        val slot = (index xor seed xor 0xffffae42.toInt()) and 0xffff
        if (encodedStrings[slot].isNullOrEmpty()) return ""
        if (decodedStrings[slot] == null) {
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the first character picks a shift from a fixed 256-entry lookup, and
            // that same shift is taken off both starting keys.
            val shift = when (chars[0].code and 0xff) {
                0 -> 40; 1 -> 220; 2 -> 27; 3 -> 250; 4 -> 10; 5 -> 5; 6 -> 1; 7 -> 195
                8 -> 131; 9 -> 229; 10 -> 242; 11 -> 44; 12 -> 76; 13 -> 192; 14 -> 114; 15 -> 209
                16 -> 228; 17 -> 211; 18 -> 184; 19 -> 205; 20 -> 54; 21 -> 206; 22 -> 185; 23 -> 140
                24 -> 8; 25 -> 116; 26 -> 255; 27 -> 241; 28 -> 107; 29 -> 24; 30 -> 200; 31 -> 26
                32 -> 128; 33 -> 12; 34 -> 117; 35 -> 15; 36 -> 9; 37 -> 166; 38 -> 165; 39 -> 203
                40 -> 191; 41 -> 102; 42 -> 52; 43 -> 113; 44 -> 95; 45 -> 164; 46 -> 183; 47 -> 83
                48 -> 190; 49 -> 18; 50 -> 150; 51 -> 178; 52 -> 132; 53 -> 248; 54 -> 157; 55 -> 104
                56 -> 162; 57 -> 236; 58 -> 163; 59 -> 198; 60 -> 29; 61 -> 160; 62 -> 202; 63 -> 62
                64 -> 49; 65 -> 41; 66 -> 197; 67 -> 153; 68 -> 28; 69 -> 111; 70 -> 199; 71 -> 120
                72 -> 254; 73 -> 151; 74 -> 115; 75 -> 69; 76 -> 61; 77 -> 208; 78 -> 45; 79 -> 186
                80 -> 39; 81 -> 149; 82 -> 167; 83 -> 145; 84 -> 90; 85 -> 85; 86 -> 23; 87 -> 101
                88 -> 177; 89 -> 129; 90 -> 223; 91 -> 130; 92 -> 217; 93 -> 32; 94 -> 170; 95 -> 122
                96 -> 98; 97 -> 21; 98 -> 125; 99 -> 142; 100 -> 176; 101 -> 73; 102 -> 110; 103 -> 154
                104 -> 42; 105 -> 66; 106 -> 79; 107 -> 189; 108 -> 136; 109 -> 100; 110 -> 144; 111 -> 127
                112 -> 4; 113 -> 193; 114 -> 219; 115 -> 251; 116 -> 31; 117 -> 171; 118 -> 225; 119 -> 55
                120 -> 36; 121 -> 235; 122 -> 252; 123 -> 51; 124 -> 210; 125 -> 214; 126 -> 152; 127 -> 174
                128 -> 124; 129 -> 156; 130 -> 215; 131 -> 84; 132 -> 0; 133 -> 67; 134 -> 58; 135 -> 137
                136 -> 231; 137 -> 253; 138 -> 20; 139 -> 103; 140 -> 19; 141 -> 47; 142 -> 232; 143 -> 64
                144 -> 38; 145 -> 179; 146 -> 87; 147 -> 17; 148 -> 68; 149 -> 187; 150 -> 91; 151 -> 119
                152 -> 221; 153 -> 2; 154 -> 11; 155 -> 134; 156 -> 25; 157 -> 204; 158 -> 234; 159 -> 59
                160 -> 109; 161 -> 161; 162 -> 123; 163 -> 224; 164 -> 16; 165 -> 158; 166 -> 78; 167 -> 239
                168 -> 194; 169 -> 230; 170 -> 141; 171 -> 182; 172 -> 218; 173 -> 71; 174 -> 106; 175 -> 60
                176 -> 201; 177 -> 80; 178 -> 226; 179 -> 173; 180 -> 34; 181 -> 216; 182 -> 159; 183 -> 108
                184 -> 65; 185 -> 238; 186 -> 247; 187 -> 233; 188 -> 88; 189 -> 169; 190 -> 121; 191 -> 213
                192 -> 207; 193 -> 30; 194 -> 13; 195 -> 188; 196 -> 6; 197 -> 240; 198 -> 175; 199 -> 244
                200 -> 181; 201 -> 133; 202 -> 227; 203 -> 94; 204 -> 57; 205 -> 139; 206 -> 53; 207 -> 75
                208 -> 180; 209 -> 50; 210 -> 93; 211 -> 7; 212 -> 72; 213 -> 33; 214 -> 155; 215 -> 99
                216 -> 112; 217 -> 143; 218 -> 246; 219 -> 237; 220 -> 97; 221 -> 222; 222 -> 147; 223 -> 56
                224 -> 96; 225 -> 3; 226 -> 74; 227 -> 243; 228 -> 22; 229 -> 138; 230 -> 70; 231 -> 118
                232 -> 77; 233 -> 196; 234 -> 92; 235 -> 245; 236 -> 81; 237 -> 43; 238 -> 37; 239 -> 89
                240 -> 86; 241 -> 14; 242 -> 172; 243 -> 212; 244 -> 63; 245 -> 105; 246 -> 135; 247 -> 48
                248 -> 249; 249 -> 35; 250 -> 168; 251 -> 146; 252 -> 82; 253 -> 126; 254 -> 148
                else -> 46
            }
            // key XOR seed supplies two bytes: the low byte starts the key for even positions and
            // the next byte starts the key for odd positions. Each is reduced by the shift and
            // wrapped back into 0..255.
            val mixed = key xor seed
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Each character is XORed with its parity's running key. That key is then rotated
            // right by three bits within a byte and mixed with the decoded character, so each
            // output depends on all earlier characters of the same parity.
            for (j in chars.indices) {
                val c = chars[j]
                if (j % 2 == 0) {
                    chars[j] = (c.code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (c.code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Stored after interning, so later calls for this slot return the cached string and
            // their key and seed arguments are no longer used.
            decodedStrings[slot] = String(chars).intern()
        }
        return decodedStrings[slot]!!
    }
}
