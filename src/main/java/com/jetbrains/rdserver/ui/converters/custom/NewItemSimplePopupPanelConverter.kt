/*
 * Converts a Swing NewItemSimplePopupPanel into a remote UI model control. It walks the Swing
 * component tree, converts every JComponent to its model, and takes the first text box and the
 * first tree grid it finds. Depending on which of these exist, it returns the text box, the grid,
 * a label, or a two-row layout. In that layout, Enter, the up and down keys and double-click are
 * wired to the panel's apply action and to moving the grid selection. A companion object holds a
 * string table that is filled once in its init block and decoded lazily by index when the label
 * text is needed.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
    /**
     * Returns the text box alone when the grid has at most one line, the grid alone when there is
     * no text box, and the combined layout otherwise; every handler it registers is bound to
     * lifetime.
     */
    override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // Moves the selection one line up or down, wrapping around; does nothing when no line is selected
        fun moveSelection(list: List<BeTreeGridLine>, up: Boolean) {
            // indexOfFirst yields -1 when nothing is selected; if several lines are selected, only
            // the first is moved.
            val selected = list.indexOfFirst { it.isSelected.value }
            if (selected < 0) return
            // The old line is cleared before the new one is set, so after the move exactly the new
            // line is selected.
            list[selected].isSelected.value = false

            if (up) {
                // With 3 lines, moving up from index 0 wraps to index 2, and moving down from
                // index 2 wraps to index 0.
                val prev = if (selected == 0) list.size - 1 else selected - 1
                list[prev].isSelected.value = true
            } else {
                val next = if (selected == list.size - 1) 0 else selected + 1
                list[next].isSelected.value = true
            }
        }

        // Depth-first walk over Swing children that are JComponents. Each converted model is
        // flattened with its descendants, so controls nested inside converted containers are also
        // found.
        val beControls = TreeTraverse.descendantsDfs<JComponent>(component) { it.components.toList().filterIsInstance<JComponent>().asSequence() }
          .flatMap { it.toBeModel(trackOptions, lifetime).descendants() }

        // The first text box in walk order is used, and it gets the inner-border validation style.
        val beTextBox = beControls.filterIsInstance(BeTextBox::class.java).firstOrNull()
        beTextBox?.validationStyle?.set(ValidationStyle.InnerBorder)

        val grid = beControls.filterIsInstance(BeTreeGrid::class.java).firstOrNull()

        // Enter in the text box fires applyAction with a null argument. The wrapper is null when
        // there is no text box.
        val textBoxBehaviorWrapper =
                beTextBox?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
                    component.applyAction.consume(null)
                }

        // With zero or one line there is nothing to navigate, so the grid is dropped. When there
        // is no text box either, a label with a bundle message is shown instead.
        if (grid == null || grid.fakeRoot.children.isEmpty() || grid.fakeRoot.children.size == 1) {
            return textBoxBehaviorWrapper
                ?: label(SplitBackendBundle.message(decode(2138800260 + 19150, -2138800260 - 19688, 33253792963432L.toInt())))
        }
        // A grid without a text box is returned bare, without key shortcuts or double-click
        // handling.
        if (textBoxBehaviorWrapper == null) return grid

        // Auto-scrolling keeps the line selected by the arrow keys visible.
        grid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
        // Snapshot of all lines, nested ones included, in descendant order. The shortcuts below
        // cycle through this fixed list, so lines added to the grid later are not reached.
        val list = grid.descendantsOfType(BeTreeGridLine::class.java).toList()

        // Up and down are registered on the text box, so the user can move through the list while
        // focus stays in the text.
        textBoxBehaviorWrapper.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
            moveSelection(list, true)
        }.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
            moveSelection(list, false)
        }

        // Double-clicking the grid triggers the same apply action as Enter in the text box.
        val listBehaviorWrapper = grid.withDoubleClick(lifetime) {
            component.applyAction.consume(null)
        }

        // Text box on top, list below.
        return verticalGrid {
            row { textBoxBehaviorWrapper }
            row { listBehaviorWrapper }
        }
    }

    /**
     * Holds the encoded string table and decoder used for the label message key in convert.
     */
    private companion object {
        /**
         * Filled once in init and indexed by decode; entries that were never filled stay null.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of decoded entries with the same size as the encoded table; an entry stays null
         * until decode first asks for it.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the encoded string table; each blob holds length-prefixed chunks
        init {
            // Every chunk fills the next slot, so the blobs together must yield at most 11 chunks.
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 9
            // Starts at -1 because every pass increments the position before reading, which also
            // skips the length character that follows each chunk.
            var position = -1
            var blobKey = 94
            var firstBlob = true
            while (blobLength > 0) {
                // Example: with chunkLength 9 the first pass reads positions 0 to 8, position 9
                // holds the next length, and the following pass starts at 10.
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with the blob key combined with a per-position mask
                    // that repeats every 7 characters.
                    chars[j] = (chars[j].code xor (blobKey xor chunkMask(j % 7))).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                // The character right after a chunk gives the length of the next chunk, as long as
                // the blob is not used up.
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                // Only two blobs are read; the second uses its own key and starts with a chunk
                // length of 2.
                if (!firstBlob) break
                blob = ""
                blobLength = blob.length
                chunkLength = 2
                position = -1
                blobKey = 62
                firstBlob = false
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        /**
         * Gives the mask for a character's position modulo 7; position 6 falls to the else branch.
         */
        private fun chunkMask(position: Int): Int = when (position) {
            0 -> 36
            1 -> 12
            2 -> 103
            3 -> 99
            4 -> 115
            5 -> 57
            else -> 21
        }

        // Decodes an entry of the string table on first use and caches it
        private fun decode(indexKey: Int, charKey: Int, mask: Int): String {
            // The call's key and mask are XORed with a constant, and the low 16 bits select the
            // table slot.
            val index = (indexKey xor mask xor 0xffff903e.toInt()) and 0xffff
            // Null or empty slots decode to an empty string and are not cached.
            if (encodedStrings[index].isNullOrEmpty()) return ""
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded character, passed through substitution, gives
                // a shift that is subtracted from both running keys.
                val shift = substitution(chars[0].code and 0xff)
                val keyBits = charKey xor mask
                // Even positions start from the low byte of keyBits and odd positions from the
                // second byte. Both are wrapped into 0 to 255; for example, a low byte of 5 with a
                // shift of 10 gives -5, which becomes 251.
                var evenKey = (keyBits and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((keyBits and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // After each character, its key is rotated right by 3 bits within a byte
                        // and XORed with the character just decoded. For example, key 1 becomes 32
                        // before the XOR, so every output depends on the characters before it.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls with the same slot return this cached, interned string without
                // decoding again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Maps a byte value to another byte value from a fixed table; inputs outside 0 to 254 fall
         * to the else branch.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 14
            1 -> 141
            2 -> 198
            3 -> 134
            4 -> 174
            5 -> 71
            6 -> 92
            7 -> 211
            8 -> 96
            9 -> 110
            10 -> 244
            11 -> 126
            12 -> 225
            13 -> 38
            14 -> 21
            15 -> 74
            16 -> 133
            17 -> 213
            18 -> 85
            19 -> 58
            20 -> 130
            21 -> 107
            22 -> 127
            23 -> 220
            24 -> 104
            25 -> 57
            26 -> 56
            27 -> 67
            28 -> 183
            29 -> 43
            30 -> 187
            31 -> 1
            32 -> 253
            33 -> 215
            34 -> 72
            35 -> 66
            36 -> 170
            37 -> 155
            38 -> 214
            39 -> 193
            40 -> 195
            41 -> 93
            42 -> 105
            43 -> 205
            44 -> 22
            45 -> 23
            46 -> 120
            47 -> 75
            48 -> 167
            49 -> 192
            50 -> 16
            51 -> 248
            52 -> 184
            53 -> 80
            54 -> 8
            55 -> 240
            56 -> 136
            57 -> 202
            58 -> 2
            59 -> 171
            60 -> 113
            61 -> 90
            62 -> 138
            63 -> 152
            64 -> 88
            65 -> 145
            66 -> 241
            67 -> 243
            68 -> 10
            69 -> 117
            70 -> 123
            71 -> 247
            72 -> 255
            73 -> 11
            74 -> 137
            75 -> 48
            76 -> 97
            77 -> 165
            78 -> 177
            79 -> 142
            80 -> 233
            81 -> 20
            82 -> 119
            83 -> 108
            84 -> 32
            85 -> 159
            86 -> 115
            87 -> 206
            88 -> 208
            89 -> 238
            90 -> 35
            91 -> 139
            92 -> 182
            93 -> 199
            94 -> 132
            95 -> 232
            96 -> 36
            97 -> 106
            98 -> 178
            99 -> 124
            100 -> 114
            101 -> 210
            102 -> 189
            103 -> 19
            104 -> 251
            105 -> 224
            106 -> 4
            107 -> 3
            108 -> 7
            109 -> 78
            110 -> 62
            111 -> 55
            112 -> 163
            113 -> 207
            114 -> 29
            115 -> 70
            116 -> 229
            117 -> 77
            118 -> 181
            119 -> 190
            120 -> 209
            121 -> 217
            122 -> 87
            123 -> 17
            124 -> 41
            125 -> 196
            126 -> 143
            127 -> 154
            128 -> 200
            129 -> 149
            130 -> 69
            131 -> 221
            132 -> 235
            133 -> 156
            134 -> 223
            135 -> 239
            136 -> 9
            137 -> 54
            138 -> 158
            139 -> 150
            140 -> 252
            141 -> 164
            142 -> 226
            143 -> 230
            144 -> 186
            145 -> 65
            146 -> 89
            147 -> 216
            148 -> 30
            149 -> 129
            150 -> 237
            151 -> 76
            152 -> 227
            153 -> 234
            154 -> 28
            155 -> 157
            156 -> 68
            157 -> 24
            158 -> 249
            159 -> 203
            160 -> 147
            161 -> 212
            162 -> 12
            163 -> 100
            164 -> 231
            165 -> 101
            166 -> 0
            167 -> 172
            168 -> 111
            169 -> 91
            170 -> 168
            171 -> 246
            172 -> 148
            173 -> 31
            174 -> 146
            175 -> 176
            176 -> 185
            177 -> 64
            178 -> 151
            179 -> 45
            180 -> 218
            181 -> 180
            182 -> 116
            183 -> 5
            184 -> 46
            185 -> 236
            186 -> 161
            187 -> 118
            188 -> 51
            189 -> 50
            190 -> 188
            191 -> 63
            192 -> 197
            193 -> 94
            194 -> 128
            195 -> 86
            196 -> 222
            197 -> 33
            198 -> 121
            199 -> 95
            200 -> 18
            201 -> 173
            202 -> 99
            203 -> 83
            204 -> 39
            205 -> 25
            206 -> 242
            207 -> 102
            208 -> 82
            209 -> 81
            210 -> 34
            211 -> 59
            212 -> 179
            213 -> 204
            214 -> 98
            215 -> 169
            216 -> 194
            217 -> 47
            218 -> 53
            219 -> 79
            220 -> 122
            221 -> 245
            222 -> 153
            223 -> 254
            224 -> 140
            225 -> 135
            226 -> 26
            227 -> 162
            228 -> 166
            229 -> 109
            230 -> 160
            231 -> 27
            232 -> 125
            233 -> 42
            234 -> 103
            235 -> 6
            236 -> 49
            237 -> 44
            238 -> 37
            239 -> 219
            240 -> 250
            241 -> 175
            242 -> 112
            243 -> 228
            244 -> 201
            245 -> 84
            246 -> 73
            247 -> 60
            248 -> 144
            249 -> 131
            250 -> 15
            251 -> 191
            252 -> 52
            253 -> 61
            254 -> 13
            else -> 40
        }
    }
}
