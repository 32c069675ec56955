/*
 * Guards mod command execution for guest sessions: both the interactive and the batch entry points
 * first check whether AltEnterMenu reports the guard as off, then ask isGuest whether the client
 * is a guest, then walk the command tree with a per-mode availability check. A command that fails
 * the check is swapped for one shared error command before it reaches the superclass. Message and
 * registry keys come from the companion object, which unpacks strings into a fixed table and
 * caches each decoded string in a parallel array on first use.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

/**
 * Replaces [ModCommands][com.intellij.modcommand.ModCommand] that cannot be executed for a guest session
 * with an error command, both in [ModCommandExecutorImpl.executeInteractively] and in [ModCommandExecutorImpl.executeInBatch].
 *
 * The client ID is taken from the editor when one is given, otherwise the current client ID is used
 * to determine whether the session is a guest one.
 */
class RemoteModCommandExecutor : ModCommandExecutorImpl() {
  /**
   * Created once per executor and reused for every rejected command, so all refusals show the same
   * message.
   */
  private val commandIsNotAvailable: ModCommand =
    ModCommand.error(SplitBackendBundle.message(decryptString(221639370 + 14830, 221639370 + 29770, 10775851274281L.toInt())))

  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    // When the guard is off, the command runs unchanged and isGuest is never consulted.
    if (AltEnterMenu.isUnguarded()) {
      super.executeInteractively(context, command, editor)
      return
    }

    if (isGuest(editor)) {
      // The whole command is replaced, so a composite with even one refused child is refused
      // entirely.
      if (!isAvailableForInteractive(command)) {
        super.executeInteractively(context, commandIsNotAvailable, editor)
        return
      }
    }
    super.executeInteractively(context, command, editor)
  }

  /**
   * The when has no else branch, so it must cover every ModCommand subtype; adding a subtype means
   * choosing a result here. An empty composite yields true because all() on no elements is true.
   */
  private fun isAvailableForInteractive(command: ModCommand): Boolean {
    return when (command) {
      is ModCompositeCommand -> command.commands().all { isAvailableForInteractive(it) }
      is ModUpdateSystemOptions -> false
      is ModShowConflicts -> canShowDialog
      is ModEditOptions -> canShowDialog
      is ModChooseAction -> true
      is ModCopyToClipboard -> true
      is ModOpenUrl -> true
      is ModCreateFile -> true
      is ModDeleteFile -> true
      is ModMoveFile -> true
      is ModDisplayMessage -> true
      is ModHighlight -> true
      is ModNavigate -> true
      is ModNothing -> true
      is ModStartRename -> true
      is ModStartTemplate -> true
      is ModUpdateFileText -> true
      is ModUpdateReferences -> true
    }
  }

  /**
   * Read from the registry on each access rather than stored, so a changed registry value applies
   * to the next check.
   */
  private val canShowDialog: Boolean
    get() = Registry.`is`(decryptString(-1991608650 + 55331, 1991477580 + 63274, 31565706228298L.toInt()))

  /**
   * No editor is available here, so isGuest falls back to ClientId.current.
   */
  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    if (AltEnterMenu.isUnguarded()) {
      return super.executeInBatch(context, command)
    }

    if (isGuest()) {
      if (!isAvailableForBatch(command)) {
        return super.executeInBatch(context, commandIsNotAvailable)
      }
    }
    return super.executeInBatch(context, command)
  }

  /**
   * Unlike the interactive check, ModShowConflicts and ModEditOptions are always allowed here;
   * only ModUpdateSystemOptions, alone or inside a composite, is refused.
   */
  private fun isAvailableForBatch(command: ModCommand): Boolean {
    return when (command) {
      is ModCompositeCommand -> command.commands().all { isAvailableForBatch(it) }
      is ModChooseAction -> true
      is ModCopyToClipboard -> true
      is ModOpenUrl -> true
      is ModCreateFile -> true
      is ModDeleteFile -> true
      is ModMoveFile -> true
      is ModDisplayMessage -> true
      is ModHighlight -> true
      is ModNavigate -> true
      is ModNothing -> true
      is ModStartRename -> true
      is ModStartTemplate -> true
      is ModUpdateFileText -> true
      is ModEditOptions -> true
      is ModUpdateReferences -> true
      is ModUpdateSystemOptions -> false
      is ModShowConflicts -> true
    }
  }

  /**
   * With the guard off the result is always false. With it on, the editor's client ID is used when
   * one is found, otherwise ClientId.current; a null app session also gives false.
   */
  private fun isGuest(editor: Editor? = null): Boolean {
    val guardEnabled = AltEnterMenu.guardEnabled()
    val clientIdFromEditor = if (!guardEnabled || editor == null) null else ClientEditorManager.getClientId(editor)
    val clientId = if (guardEnabled && clientIdFromEditor != null) clientIdFromEditor else ClientId.current
    val appSession = ClientSessionsManager.getAppSession(clientId)
    return guardEnabled && appSession != null && appSession.isGuest
  }

  private companion object {
    /**
     * Cycled by index % 7, so the eighth character of a segment reuses the first mask entry.
     */
    private val BLOB_MASK = intArrayOf(43, 93, 23, 2, 91, 30, 37)

    /**
     * Has 256 entries, indexed by the low byte of a stored string's first character, so every
     * index from 0 to 255 is in range.
     */
    private val CHAR_SHIFTS = intArrayOf(
      69, 10, 226, 165, 192, 172, 179, 105, 183, 225,
      4, 22, 137, 212, 64, 219, 128, 144, 102, 155,
      206, 76, 43, 91, 35, 18, 133, 26, 70, 81,
      152, 122, 171, 99, 228, 14, 111, 189, 65, 181,
      36, 177, 98, 157, 106, 150, 161, 121, 5, 19,
      75, 154, 11, 96, 108, 163, 142, 2, 234, 104,
      196, 160, 216, 86, 139, 175, 41, 247, 7, 110,
      199, 85, 54, 71, 83, 21, 252, 118, 239, 97,
      167, 218, 48, 140, 40, 242, 3, 127, 12, 232,
      37, 182, 90, 84, 184, 44, 198, 134, 124, 221,
      51, 92, 237, 87, 156, 174, 253, 93, 201, 246,
      88, 209, 130, 42, 204, 56, 235, 203, 191, 9,
      52, 13, 248, 249, 62, 243, 159, 23, 131, 117,
      143, 151, 46, 61, 45, 59, 39, 120, 236, 49,
      125, 82, 233, 220, 34, 180, 241, 147, 214, 148,
      132, 229, 129, 178, 119, 188, 20, 245, 77, 170,
      29, 50, 141, 63, 94, 250, 113, 8, 123, 231,
      210, 74, 168, 173, 166, 89, 78, 185, 0, 66,
      25, 205, 67, 223, 95, 112, 57, 27, 114, 255,
      16, 80, 115, 251, 211, 230, 200, 227, 33, 72,
      1, 47, 15, 217, 6, 116, 107, 190, 60, 68,
      207, 222, 146, 126, 193, 30, 136, 153, 100, 101,
      79, 149, 55, 238, 28, 224, 195, 197, 31, 213,
      162, 240, 158, 194, 244, 73, 38, 176, 169, 254,
      145, 109, 24, 135, 187, 32, 164, 17, 215, 208,
      138, 53, 58, 186, 202, 103
    )

    /**
     * Parallel arrays: a slot holds the stored form in encryptedStrings and, once decoded, the
     * cached result in decryptedStrings.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(11)
      // The second call starts at the count the first one returned, so its segments follow the
      // first blob's in the same array.
      val count = decodeBlob("", 26, 95, strings, 0)
      decodeBlob("", 19, 22, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(11)
    }

    // Splits a blob of length-prefixed segments, unmasks each one and stores it in target from start on.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      if (blob.isEmpty()) return start
      var count = start
      // Starts at -1 because the loop increments before reading. After a 26-character first
      // segment, position lands on 26; that character holds the next segment's length, and the
      // increment then steps past it.
      var position = -1
      var segmentLength = firstLength
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The do-while runs its body before testing, so every segment must hold at least one
          // character.
          chars[index] = (chars[index].code xor (key xor BLOB_MASK[index % 7])).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        position += segmentLength
        // The blob ends after a segment; a length character at the very end would still be read.
        if (position >= blob.length) return count
        segmentLength = blob[position].code
      }
    }

    // Returns the string stored in the encoded slot, decoding and caching it on first use.
    private fun decryptString(encodedSlot: Int, encodedKey: Int, seed: Int): String {
      // Only the low 16 bits survive the mask, and the result must fall inside the 11-slot table.
      val slot = (encodedSlot xor seed xor 0xffffbc91.toInt()) and 0xffff
      // A null or empty entry returns an empty string without caching anything.
      if (encryptedStrings[slot].isNullOrEmpty()) return ""
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = CHAR_SHIFTS[chars[0].code and 0xff]
        val keyBits = encodedKey xor seed
        // Wraps into 0..255: key bits 16 minus a shift of 69 gives -53, plus 256 gives 203.
        var evenKey = (keyBits and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((keyBits and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd indices keep separate running keys. After each character, its key is
        // rotated right by 3 within eight bits, since ushr 3 and shl 5 combine before the mask,
        // and then XORed with the decoded character. A key of 1 becomes 32 before that XOR.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          } else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Cached, so later calls for the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
