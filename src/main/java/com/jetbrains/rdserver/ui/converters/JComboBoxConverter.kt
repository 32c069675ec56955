/*
 * Converts a Swing JComboBox into a remote UI model control, picking an editable or non-editable
 * model from the combo's isEditable flag. convert builds that control, copies the enabled state,
 * tracks default properties plus one named client property mapped onto validation states, and may
 * wrap the result in an empty border. Items are produced by running each model element through the
 * combo's own renderer and converting the rendered component. Selection changes coming from the
 * model are written back to a Swing selectedIndex between the beforeModelChange and
 * afterModelChange callbacks, and for non-editable combos a list listener bound to the lifetime
 * rebuilds the items. Property keys come from decryptString, which reads tables filled once by the
 * companion initializer.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Converter for any JComboBox element type; both branches return a control that carries a
 * validationResult property, which convert relies on after the branch.
 */
class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {
    /**
     * Builds the editable or non-editable control first, then applies shared tracking; the
     * returned BeControl is either the control itself or its border-wrapped form.
     */
    override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val beControl: BeControlWithValidationOnProperty =
            if (!component.isEditable) getNonEditable(component, lifetime, trackOptions)
            else getEditable(component, lifetime, trackOptions)
        // run returns the if/else value at the end, so the border decision below decides what
        // convert returns.
        return beControl.run {
            this.enabled.set(component.isEnabled)
            ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, this, lifetime)

            // The lambda receives the current value of a named client property and maps it onto
            // validationResult each time it is reported.
            ComponentPropertiesTrackerUtil.trackComponentNamedProperty(
                component,
                decryptString(-451274010 - 14054, 451274010 + 21446, 131654083806978L.toInt()),
                trackOptions,
                lifetime
            ) {
                // Two decoded keys select error or warning, null means passed, and any other value
                // leaves the previous validation result in place.
                when (it) {
                    decryptString(
                        -1461430500 + -(-23390).toChar().code,
                        1461430500 + 25973,
                        48530296951164L.toInt()
                    ) -> this.validationResult.set(ValidationResult(ValidationStates.validationError))
                    decryptString(
                        -1461430500 + -(-23385).toChar().code,
                        1461430500 + (-15079).toChar().code,
                        48530296951164L.toInt()
                    ) -> this.validationResult.set(ValidationResult(ValidationStates.validationWarning))
                    null -> this.validationResult.set(ValidationResult(ValidationStates.validationPassed))
                    else -> {}
                }
            }

            // Compared with == true, so only a Boolean true triggers the border; null or any other
            // value returns the control unchanged.
            if (component.getClientProperty(
                    decryptString(-451274010 - 14047, -451274010 - 20459, 131654083806978L.toInt())
                ) == true
            ) {
                this.withBorder(BeEmptyBorder())
            } else {
                this
            }
        }
    }

    /**
     * Builds an editable combo whose text part is the converted editor component and whose list
     * holds rendered item previews.
     */
    private fun getEditable(
        component: JComboBox<T>,
        lifetime: Lifetime,
        trackOptions: TrackOptions
    ): BeEditorComboBox {
        // Each element is rendered into a throwaway JList as neither selected nor focused, then
        // converted with a new TrackOptions that keeps only the session and passes false.
        fun convertEditableItems() =
            convertItems(component) { item, i ->
                component.renderer.getListCellRendererComponent(JList(), item, i, false, false)
                    .let { toBeModel(it!!, TrackOptions(trackOptions.session, false), lifetime) }
            }

        val items = convertEditableItems()
        // The editor component is converted with the caller's full trackOptions, unlike the item
        // previews.
        val itemText = toBeModel(component.editor.editorComponent, trackOptions, lifetime)
        return BeEditorComboBox(itemText).apply {
            // The value list is filled once here; this branch registers no ListDataListener on the
            // Swing model.
            this.values.addAll(items)
            this.validationStyle.set(ValidationStyle.Border)
            // Every selectedIndex change from the model is written straight to this Swing
            // component between the two callbacks, with no modelChangeTrack check.
            this.selectedIndex.change.advise(lifetime) {
                trackOptions.beforeModelChange?.invoke()
                component.selectedIndex = it
                trackOptions.afterModelChange?.invoke()
            }
        }
    }

    /**
     * Builds a non-editable combo; the item list is kept in the var beItems so the selection
     * callback and the list listener always see the latest conversion.
     */
    private fun getNonEditable(
        component: JComboBox<T>,
        lifetime: Lifetime,
        trackOptions: TrackOptions
    ): BeComboBox {
        fun convertNonEditableItems() =
            convertItems(component) { item, i ->
                component.renderer.getListCellRendererComponent(JList(), item, i, false, false)
                    .let { toBeModel(it!!, TrackOptions(trackOptions.session, false), lifetime) }
            }

        var beItems = convertNonEditableItems()
        // Fallback order: the item at selectedIndex, else the first item, else a rendering of null
        // at index 0. Example: three items and selectedIndex -1 gives getOrNull(-1) == null, so
        // item 0 is chosen.
        val selectedItem = beItems.getOrNull(component.selectedIndex) ?: beItems.firstOrNull() ?: run {
            val renderer = component.renderer
                .getListCellRendererComponent(JList(), null, 0, false, false)
            return@run toBeModel(renderer, trackOptions, lifetime)
        }
        // Arguments are the lifetime, the items, the initial selection, an empty string, the
        // selection callback and an identity mapping from item to presentation.
        val beComp = combobox(
            lifetime,
            beItems,
            selectedItem,
            "",
            {
                // Only when modelChangeTrack is set does a model selection reach Swing; the target
                // is the provider's component when it is a JComboBox, otherwise this one.
                if (trackOptions.modelChangeTrack) {
                    trackOptions.beforeModelChange?.invoke()
                    (trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component)
                        .selectedIndex = beItems.indexOf(it)
                    trackOptions.afterModelChange?.invoke()
                }
            }, { it })
        // With componentChangeTrack off, later changes to the Swing model are not reflected in the
        // control.
        when (trackOptions.componentChangeTrack) {
            true -> {
                val dataListener = object : ListDataListener {
                    // Rebuilds the whole list from the Swing model rather than applying the
                    // event's interval, then reselects by the Swing index.
                    private fun update() {
                        trackOptions.beforeModelChange?.invoke()
                        // Replacing beItems here keeps the selection callback's indexOf working
                        // against the new item objects.
                        beItems = convertNonEditableItems()

                        // The clear and addAll run inside one beginUpdate block, so the two steps
                        // are applied together rather than as two separate changes.
                        beComp.beginUpdate {
                            items.clear()
                            items.addAll(beItems)
                        }

                        // Set after the items are replaced so the selection refers to an object in
                        // the new list; an out-of-range index sets null.
                        beComp.selection.set(beItems.getOrNull(component.selectedIndex))
                        trackOptions.afterModelChange?.invoke()
                    }

                    // Add, remove and content-change events all trigger the same full rebuild.
                    override fun intervalAdded(e: ListDataEvent) = update()
                    override fun intervalRemoved(e: ListDataEvent) = update()
                    override fun contentsChanged(e: ListDataEvent?) = update()
                }
                // The listener is added only if the lifetime is still alive and removed when it
                // terminates, so it never outlives the control.
                lifetime.bracketIfAlive(
                    { component.model.addListDataListener(dataListener) },
                    { component.model.removeListDataListener(dataListener) }
                )
            }
            else -> {}
        }
        return beComp
    }

    /**
     * Reads the model size once and converts elements 0 until size in order, passing each element
     * with its index; an empty model yields an empty list.
     */
    private fun <R> convertItems(component: JComboBox<T>, itemConverter: (T, Int) -> R): List<R> =
        component.model.size.let { size ->
            ArrayList<R>().apply {
                for (i in 0 until size) {
                    val item = component.model.getElementAt(i)
                    add(itemConverter(item, i))
                }
            }
        }

    companion object {
        /**
         * Packed entries indexed by slot, filled by the initializer below.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Per-slot cache of decoded strings, the same size as encryptedStrings and filled lazily
         * by decryptString.
         */
        private val decryptedStrings: Array<String?>

        // Splits the packed data into length-prefixed chunks and unmasks each chunk.
        init {
            // Eleven slots; count advances by one for each chunk stored.
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 9
            var pos = -1
            var key = 93
            var secondPart = false
            // pos is pre-incremented, so each chunk after the first starts one past a length
            // character; the first chunk has the fixed length 9.
            while (dataLength > 0) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask repeats with period 7 over the chunk and is combined with the
                    // segment key by xor before being applied to each character.
                    val mask = when (j % 7) {
                        0 -> 84
                        1 -> 98
                        2 -> 84
                        3 -> 94
                        4 -> 37
                        5 -> 21
                        else -> 42
                    }
                    chunk[j] = (chunk[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chunk.size)
                // Each unmasked chunk is interned and stored in the next slot.
                strings[count++] = String(chunk).intern()
                pos += chunkLength
                // If data remains, the character at pos gives the next chunk's length and the loop
                // continues from there.
                if (pos < dataLength) {
                    chunkLength = data[pos].code
                    continue
                }
                // After the second segment runs out the loop stops; otherwise it switches to the
                // second segment once.
                if (secondPart) {
                    break
                }
                // The second segment uses its own key 111 and a starting chunk length of 2, then
                // follows the same length-prefixed layout.
                data = ""
                dataLength = data.length
                chunkLength = 2
                pos = -1
                key = 111
                secondPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(11)
        }

        // Decodes a string constant on first use and caches it.
        private fun decryptString(slotKey: Int, keySeed: Int, salt: Int): String {
            // The slot comes from xoring slotKey, salt and a fixed constant, keeping the low 16
            // bits.
            val slot = (slotKey xor salt xor 0xffffe301.toInt()) and 0xffff
            // A missing or empty packed entry yields an empty string and is not cached.
            if (encryptedStrings[slot].isNullOrEmpty()) return ""
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The shift is looked up from the low byte of the entry's first character.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 8
                    1 -> 138
                    2 -> 56
                    3 -> 166
                    4 -> 5
                    5 -> 125
                    6 -> 210
                    7 -> 16
                    8 -> 175
                    9 -> 195
                    10 -> 2
                    11 -> 179
                    12 -> 22
                    13 -> 212
                    14 -> 151
                    15 -> 246
                    16 -> 241
                    17 -> 77
                    18 -> 177
                    19 -> 143
                    20 -> 161
                    21 -> 135
                    22 -> 153
                    23 -> 182
                    24 -> 201
                    25 -> 0
                    26 -> 160
                    27 -> 45
                    28 -> 65
                    29 -> 111
                    30 -> 250
                    31 -> 104
                    32 -> 207
                    33 -> 216
                    34 -> 91
                    35 -> 137
                    36 -> 35
                    37 -> 193
                    38 -> 106
                    39 -> 245
                    40 -> 43
                    41 -> 3
                    42 -> 93
                    43 -> 50
                    44 -> 37
                    45 -> 98
                    46 -> 185
                    47 -> 29
                    48 -> 7
                    49 -> 214
                    50 -> 71
                    51 -> 95
                    52 -> 220
                    53 -> 72
                    54 -> 230
                    55 -> 32
                    56 -> 142
                    57 -> 147
                    58 -> 59
                    59 -> 26
                    60 -> 152
                    61 -> 102
                    62 -> 1
                    63 -> 252
                    64 -> 200
                    65 -> 180
                    66 -> 133
                    67 -> 222
                    68 -> 4
                    69 -> 171
                    70 -> 101
                    71 -> 236
                    72 -> 132
                    73 -> 73
                    74 -> 229
                    75 -> 211
                    76 -> 224
                    77 -> 66
                    78 -> 169
                    79 -> 39
                    80 -> 80
                    81 -> 21
                    82 -> 209
                    83 -> 55
                    84 -> 223
                    85 -> 184
                    86 -> 253
                    87 -> 60
                    88 -> 150
                    89 -> 198
                    90 -> 12
                    91 -> 47
                    92 -> 140
                    93 -> 174
                    94 -> 206
                    95 -> 118
                    96 -> 79
                    97 -> 57
                    98 -> 149
                    99 -> 120
                    100 -> 17
                    101 -> 13
                    102 -> 90
                    103 -> 41
                    104 -> 33
                    105 -> 141
                    106 -> 231
                    107 -> 124
                    108 -> 244
                    109 -> 115
                    110 -> 110
                    111 -> 242
                    112 -> 249
                    113 -> 68
                    114 -> 27
                    115 -> 58
                    116 -> 126
                    117 -> 96
                    118 -> 51
                    119 -> 15
                    120 -> 87
                    121 -> 44
                    122 -> 251
                    123 -> 176
                    124 -> 218
                    125 -> 183
                    126 -> 25
                    127 -> 145
                    128 -> 23
                    129 -> 204
                    130 -> 112
                    131 -> 116
                    132 -> 9
                    133 -> 99
                    134 -> 81
                    135 -> 167
                    136 -> 75
                    137 -> 128
                    138 -> 76
                    139 -> 103
                    140 -> 83
                    141 -> 234
                    142 -> 122
                    143 -> 144
                    144 -> 130
                    145 -> 117
                    146 -> 84
                    147 -> 88
                    148 -> 89
                    149 -> 203
                    150 -> 119
                    151 -> 199
                    152 -> 62
                    153 -> 97
                    154 -> 131
                    155 -> 31
                    156 -> 34
                    157 -> 170
                    158 -> 42
                    159 -> 243
                    160 -> 178
                    161 -> 248
                    162 -> 46
                    163 -> 105
                    164 -> 123
                    165 -> 192
                    166 -> 159
                    167 -> 113
                    168 -> 187
                    169 -> 108
                    170 -> 107
                    171 -> 255
                    172 -> 163
                    173 -> 36
                    174 -> 19
                    175 -> 156
                    176 -> 162
                    177 -> 10
                    178 -> 188
                    179 -> 164
                    180 -> 240
                    181 -> 215
                    182 -> 24
                    183 -> 226
                    184 -> 157
                    185 -> 85
                    186 -> 247
                    187 -> 173
                    188 -> 92
                    189 -> 154
                    190 -> 172
                    191 -> 129
                    192 -> 213
                    193 -> 54
                    194 -> 225
                    195 -> 127
                    196 -> 86
                    197 -> 49
                    198 -> 52
                    199 -> 189
                    200 -> 53
                    201 -> 114
                    202 -> 165
                    203 -> 14
                    204 -> 191
                    205 -> 254
                    206 -> 61
                    207 -> 121
                    208 -> 237
                    209 -> 100
                    210 -> 239
                    211 -> 30
                    212 -> 70
                    213 -> 233
                    214 -> 197
                    215 -> 202
                    216 -> 190
                    217 -> 67
                    218 -> 38
                    219 -> 235
                    220 -> 82
                    221 -> 63
                    222 -> 69
                    223 -> 194
                    224 -> 18
                    225 -> 78
                    226 -> 219
                    227 -> 74
                    228 -> 139
                    229 -> 28
                    230 -> 158
                    231 -> 217
                    232 -> 64
                    233 -> 205
                    234 -> 228
                    235 -> 109
                    236 -> 94
                    237 -> 48
                    238 -> 186
                    239 -> 6
                    240 -> 136
                    241 -> 11
                    242 -> 221
                    243 -> 208
                    244 -> 181
                    245 -> 238
                    246 -> 40
                    247 -> 148
                    248 -> 168
                    249 -> 232
                    250 -> 196
                    251 -> 134
                    252 -> 227
                    253 -> 20
                    254 -> 155
                    else -> 146
                }
                // Both starting keys come from keySeed xor salt: evenKey from bits 0 to 7 and
                // oddKey from bits 8 to 15, each reduced by the shift.
                val mixed = keySeed xor salt
                var evenKey = (mixed and 0xff) - shift
                // Wraps a negative result back into 0..255; for example, a low byte of 10 with a
                // shift of 20 gives -10 + 256 = 246.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys, and after each character its key is
                // rotated right by 3 within 8 bits and xored with the decoded character, so
                // decoding must run front to back.
                for (i in chars.indices) {
                    val c = chars[i]
                    if (i % 2 == 0) {
                        chars[i] = (c.code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded string is interned and cached so later calls with the same slot skip
                // decoding.
                decryptedStrings[slot] = String(chars).intern()
            }
            // Non-null here because the branch above fills the slot before it is read.
            return decryptedStrings[slot]!!
        }
    }
}
