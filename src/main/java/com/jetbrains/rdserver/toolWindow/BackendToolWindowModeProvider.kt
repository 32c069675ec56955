/*
 * Chooses how the backend exposes each tool window to a client, returning a
 * ToolWindowExtractorMode. getBackendToolWindowMode tries its sources in a fixed order: a registry
 * override, a view-model extractor, the extension point, the factory type, and then built-in
 * defaults that depend on whether the app session is a controller. The identifiers and registry
 * keys those defaults compare against come from decrypt. decrypt decodes entries of a table that
 * init fills once, and it caches each entry per slot. The object initializer runs init before any
 * method can call decrypt.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {
  // Per-slot shift applied to the first character of an encoded string
  private val KEY_SHIFTS = intArrayOf(
    126, 205, 91, 255, 86, 25, 90, 197, 80, 234,
    173, 46, 176, 66, 188, 219, 238, 21, 68, 34,
    58, 7, 169, 85, 213, 65, 245, 37, 180, 128,
    89, 3, 236, 162, 29, 218, 154, 12, 55, 125,
    178, 63, 50, 70, 240, 101, 118, 98, 102, 189,
    129, 211, 253, 220, 144, 78, 93, 226, 150, 172,
    2, 191, 161, 107, 133, 95, 106, 42, 79, 87,
    237, 10, 19, 241, 203, 193, 108, 192, 149, 1,
    132, 23, 18, 122, 9, 152, 11, 244, 186, 48,
    190, 59, 97, 136, 82, 131, 167, 5, 249, 41,
    247, 61, 13, 158, 57, 225, 233, 43, 146, 127,
    221, 166, 251, 174, 175, 137, 204, 140, 177, 195,
    171, 4, 60, 69, 24, 143, 139, 67, 75, 73,
    182, 246, 156, 103, 0, 8, 207, 142, 20, 123,
    151, 119, 229, 232, 28, 64, 222, 138, 38, 99,
    117, 194, 40, 243, 135, 110, 76, 199, 52, 6,
    223, 250, 72, 62, 228, 217, 198, 114, 74, 179,
    209, 252, 100, 202, 26, 164, 168, 96, 242, 153,
    215, 35, 208, 39, 187, 230, 165, 155, 231, 130,
    31, 56, 115, 16, 112, 196, 200, 54, 116, 216,
    36, 147, 111, 84, 104, 160, 206, 33, 45, 210,
    14, 145, 120, 22, 170, 134, 53, 141, 157, 51,
    92, 124, 15, 32, 254, 163, 49, 235, 113, 224,
    185, 71, 47, 27, 212, 184, 94, 148, 77, 83,
    181, 17, 109, 121, 81, 239, 227, 88, 44, 214,
    201, 159, 105, 30, 183, 248
  )

  /**
   * Encoded strings indexed by slot. decryptedStrings holds the decoded form of the same slot once
   * it is first requested; init sizes both arrays to 25.
   */
  private val encryptedStrings: Array<String?>
  private val decryptedStrings: Array<String?>

  init {
    // Unpacks the length-prefixed chunks of the two string blobs into the encoded string table
    val mask = intArrayOf(62, 78, 6, 122, 127, 95, 64)
    val strings = arrayOfNulls<String>(25)
    var count = 0
    var blob = ""
    var length = blob.length
    var chunkLength = 7
    var offset = -1
    var key = 56
    var secondBlob = false
    // Each pass decodes one chunk. The increment skips the length character in front of it, and
    // starting offset at -1 makes the first chunk begin at index 0.
    while (length > 0) {
      offset++
      val chars = blob.substring(offset, offset + chunkLength).toCharArray()
      var j = 0
      do {
        // Each character is XORed with the blob key combined with a mask entry that repeats every
        // 7 characters.
        chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
        j++
      } while (j < chars.size)
      strings[count++] = String(chars).intern()
      offset += chunkLength
      // The character right after a chunk gives the length of the next chunk.
      if (offset < length) {
        chunkLength = blob[offset].code
        continue
      }
      // When the first blob runs out, the loop switches once to the second blob with its own key.
      // When the second blob runs out, the loop ends.
      if (secondBlob) break
      secondBlob = true
      blob = ""
      length = blob.length
      chunkLength = '1'.code
      offset = -1
      key = 114
    }
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(25)
  }

  /**
   * The first source that yields a mode wins, and later sources are not consulted. A null id
   * always maps to DISABLE.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    val mode = run {
      if (id == null) return@run ToolWindowExtractorMode.DISABLE
      getForcedMode(id)?.let { return@run it }
      findViewModelExtractor(id, session)?.let { return@run it.mode }
      ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }?.let { return@run it.mode }
      if (findToolWindowFactory(id) is ViewModelToolWindowFactory) return@run ToolWindowExtractorMode.PER_CLIENT
      getDefaultMode(id, session)
    }
    // A controller session is never handed a mode flagged as unsupported; it gets DISABLE instead.
    if (session.isController && mode.isUnsupported) return ToolWindowExtractorMode.DISABLE
    return mode
  }

  /**
   * Fixed per-id modes take priority over everything else. After them, a controller app session
   * falls back to PROJECTOR_STEALING, and any other session falls back to UNSUPPORTED.
   */
  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    // toInt keeps only the low 32 bits of the literal. That truncated value is the seed every
    // decrypt call in this method uses.
    val seed = 42078987988677L.toInt()
    val fixedMode = when (id) {
      decrypt(1193392350 + 4814, -1193392350 - 8382, seed) -> ToolWindowExtractorMode.MIRROR
      decrypt(1193392350 + 4817, -1193392350 - -658, seed) -> ToolWindowExtractorMode.MIRROR
      decrypt(1193392350 + 4816, -1193392350 - 5698, seed) -> ToolWindowExtractorMode.MIRROR
      decrypt(1193392350 + 4811, -1193392350 - -6793, seed) -> ToolWindowExtractorMode.MIRROR
      decrypt(1193392350 + 4810, 1193392350 - 4717, seed) -> ToolWindowExtractorMode.FALLBACK
      decrypt(1193392350 + 4813, 1193392350 + 13247, seed) -> ToolWindowExtractorMode.DISABLE
      else -> null
    }
    if (fixedMode != null) return fixedMode

    val appSession = session.appSession
    if (appSession.isController) {
      return when {
        id == decrypt(1193392350 + 4812, -1193392350 - 5532, seed) -> when {
          Registry.`is`(decrypt(1193392350 + 4807, 1193392350 + 5886, seed)) -> ToolWindowExtractorMode.PROJECTOR_INSTANCING
          else -> ToolWindowExtractorMode.PER_CLIENT
        }

        // This id falls through to the PROJECTOR_STEALING default when its registry flag is set.
        id == decrypt(1193392350 + 4806, -1193392350 - 15247, seed) &&
        !Registry.`is`(decrypt(1193392350 + 4809, 1193392350 - 5087, seed)) -> ToolWindowExtractorMode.MIRROR

        // This id gets FALLBACK only when the debugger host reports no Lux debugger for this app
        // session; otherwise it reaches the default.
        id == decrypt(1193392350 + 4808, -1193392350 - 8746, seed) &&
        !BackendDebuggerHost.useLuxDebugger(appSession) -> ToolWindowExtractorMode.FALLBACK

        id == decrypt(1193392350 + 4803, 1193392350 - 10580, seed) -> when {
          Registry.`is`(decrypt(1193392350 + 4802, 1193392350 - 12255, seed)) -> ToolWindowExtractorMode.PROJECTOR_INSTANCING
          else -> ToolWindowExtractorMode.FALLBACK
        }

        else -> ToolWindowExtractorMode.PROJECTOR_STEALING
      }
    }

    // Non-controller sessions get a mode only for the listed ids. For the first id, the registry
    // flag must also be set.
    return when {
      id == decrypt(1193392350 + 4805, 1193392350 - 11181, seed) &&
      Registry.`is`(decrypt(1193392350 + 4804, -1193392350 - 648, seed)) -> ToolWindowExtractorMode.MIRROR
      id == decrypt(1193392350 + 4831, -1193392350 - 10291, seed) -> ToolWindowExtractorMode.MIRROR
      id == decrypt(1193392350 + 4830, -1193392350 - -8668, seed) -> ToolWindowExtractorMode.PER_CLIENT
      id == decrypt(1193392350 + 4833, 1193392350 - 447, seed) -> ToolWindowExtractorMode.PER_CLIENT
      else -> ToolWindowExtractorMode.UNSUPPORTED
    }
  }

  /**
   * Returns true only when id equals one of the two decoded identifiers. The literal false at each
   * end only pads the chain.
   */
  fun isSafeToolWindow(id: String): Boolean {
    val seed = 67893572595565L.toInt()
    return false
      || id == decrypt(-1270461510 - -15962, 1270461510 - (-29968).toChar().code, seed)
      || id == decrypt(-1270461510 - -15959, -1270461510 - -24308, seed)
      || false
  }

  // The registry value is a ';'-separated list of "toolWindowId=MODE" pairs
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val seed = 61283193817092L.toInt()
    // An empty registry value means no overrides.
    val value = Registry.stringValue(decrypt(-1694472960 - 30599, -1694472960 + -(-9443).toChar().code, seed))
    if (value.isEmpty()) return null
    for (item in value.split(';')) {
      val parts = item.split('=', limit = 2)
      // The limit of 2 keeps any further '=' inside the mode part. Items with no '=' are skipped.
      if (parts.size != 2) continue
      val (name, modeName) = parts[0].trim() to parts[1].trim()
      if (id != name) continue
      try {
        // valueOf needs the exact enum constant name. A bad name is logged and the loop keeps
        // scanning, so a later pair for the same id can still apply.
        return ToolWindowExtractorMode.valueOf(modeName)
      }
      catch (e: IllegalArgumentException) {
        Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
      }
    }
    return null
  }

  fun getSupportedToolWindowsList(): String {
    val seed = 87677814156911L.toInt()
    return when {
      // CLion and AppCode use a different bundle key from other IDEs.
      PlatformUtils.isCLion() || PlatformUtils.isAppCode() ->
        SplitBackendBundle.message(decrypt(351791880 - 8184, 351791880 - 10339, seed))
      else ->
        SplitBackendBundle.message(decrypt(351791880 - 8169, 351791880 - 18823, seed))
    }
  }

  private fun decrypt(slotKey: Int, charKey: Int, seed: Int): String {
    // The slot is the low 16 bits of both arguments XORed with the seed and a constant. It must
    // land inside the 25-entry table.
    val slot = (slotKey xor seed xor 0x6568) and 0xffff
    // Null or empty entries decode to an empty string and are not cached.
    if (encryptedStrings[slot].isNullOrEmpty()) return ""
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The shift comes from the low byte of the first encoded character.
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // The even key comes from the low byte of mixed and the odd key from the second byte, each
      // reduced by shift and wrapped into 0..255. For example, a byte of 10 with a shift of 30
      // gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then XORed with the decoded character,
          // so each key depends on the text already decoded. For example, a key of 1 rotates to
          // 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Caching means each slot is decoded at most once; later calls return the stored string.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
}
