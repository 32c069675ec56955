/*
 * getEditorStates builds an RdPatch that replays the initial document text and caret state for a
 * client's requested text controls inside one accumulating patch-engine session. It then schedules
 * markup-state recovery on the application thread for the documents and editors it found. Log text
 * comes from decodeString, which decodes entries of a packed table on first use and caches them
 * per slot. If an active patch is left behind, whether the build succeeded or failed, every
 * remaining session is closed before the function returns or rethrows.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.getEngine
import java.lang.reflect.InvocationTargetException

internal suspend fun getEditorStates(
  session: ClientAppSession,
  ids: List<TextControlId>
): RdPatch {
  // key is shared by two consumers: its low 32 bits seed every decodeString call, and the full
  // Long is passed to ReflectiveCalls.resolveMethod.
  val key = 117720270737469L
  assert(ids.isNotEmpty()) { decodeString(-487842540 - 27808, 487842540 + 33074, key.toInt()) }
  LOG.warn(decodeString(-487842540 - 27807, -487842540 - 18704, key.toInt()) + session.clientId +
           decodeString(-487842540 - 27806, 487842540 + 23271, key.toInt()) + ids)
  val rdPatch = try {
    val host = BackendEditorHost.getInstance(session)
    val engine = session.getEngine()
    val sessionName = decodeString(-487842540 - 27805, 487842540 + 7995, key.toInt())
    engine.softAssertThereIsNoActivePatch(decodeString(-487842540 - 27812, 487842540 + 22419, key.toInt()))
    // This is captured before the session opens so that the cleanup below only closes sessions
    // this call left open, never one that was already active.
    val hadActivePatch = engine.hasActivePatch
    val patch = try {
      engine.openAccumulatingSession(false, sessionName).use { closeable ->
        val token = closeable as RdPatchEngine.ChangeAccumulatingSessionToken
        // The logger class is resolved through reflective calls
        val sourceArgs = ReflectiveCalls.emptyArguments()
        val sourceMethod = ReflectiveCalls.resolveMethod(-7817122995465355673L, key)
        val classSource = try {
          sourceMethod.invoke(null, *sourceArgs)
        }
        catch (e: InvocationTargetException) {
          // Reflective invocation wraps failures in InvocationTargetException, and unwrapping it
          // lets the outer handlers see the real exception.
          throw e.targetException
        }
        val classArgs = ReflectiveCalls.emptyArguments()
        val classMethod = ReflectiveCalls.resolveMethod(-7784219868325032506L, key)
        val loggerClass = try {
          classMethod.invoke(classSource, *classArgs) as Class<*>
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
        val logger = Logger.getInstance(loggerClass)
        // Failures while replaying per-document state are logged with the reflectively obtained
        // logger and then swallowed, so buildPatchAndClear still produces a patch from whatever
        // was accumulated.
        runCatching {
          with(token.session.changeScope) {
            for (textControlId in ids) {
              val id = textControlId.documentId
              // Ids without a synchronizer for this session are skipped. The text change is sent
              // only for patch-engine synchronizers, while the caret state depends on the editor
              // synchronizer held by the host.
              val synchronizer = id.toSynchronizerOrNull(session) ?: continue
              (synchronizer as? PatchEngineDocumentSynchronizer)?.sendInitialTextChange()
              host.tryGetSynchronizer(textControlId)?.sendInitialCaretState()
            }
          }
        }.getOrLogException(logger)
        token.session.buildPatchAndClear()
      }
    }
    catch (e: Throwable) {
      // This acts only when the active patch was opened here. The loop keeps closing until nothing
      // is active, which also covers nested sessions.
      if (!hadActivePatch && engine.hasActivePatch) {
        logger<PatchEngine>().error(decodeString(-487842540 - 27799, -487842540 - 25574, key.toInt()))
        while (engine.hasActivePatch) {
          engine.closeCurrentSession(decodeString(-487842540 - 27798, -487842540 - 17123, key.toInt()) + sessionName)
        }
      }
      throw e
    }
    if (!hadActivePatch && engine.hasActivePatch) {
      logger<PatchEngine>().error(decodeString(-487842540 - 27809, -487842540 - 15603, key.toInt()))
      while (engine.hasActivePatch) {
        engine.closeCurrentSession(decodeString(-487842540 - 27800, 487842540 + 21972, key.toInt()) + sessionName)
      }
    }

    // Recovery is deferred to the application thread and can run after the patch has already been
    // returned, so the disposal check covers a session closed in between.
    application.invokeLater {
      if (session.isDisposed) {
        return@invokeLater
      }
      // The sets deduplicate documents and editors shared by several text controls, so each
      // contributor recovers once. Documents are recovered once per project session, and editors
      // through their own contributor.
      val docs = HashSet<Document>()
      val editors = HashSet<Editor>()
      for (textControlId in ids) {
        val id = textControlId.documentId
        val synchronizer = id.toSynchronizerOrNull(session) ?: continue
        docs.add(synchronizer.document)
        host.tryGetSynchronizer(textControlId)?.let {
          editors.add(it.editor)
        }
      }
      val markupHost = BackendMarkupHost.getInstance(session)
      docs.forEach { doc ->
        session.getProjectSessions().forEach { projectSession ->
          val contributor = markupHost.getContributor(doc, projectSession.project)
          contributor?.recoverMarkupState()
        }
      }
      editors.forEach { editor ->
        markupHost.getContributor(editor)?.recoverMarkupState()
      }
    }
    patch
  }
  catch (e: Throwable) {
    // Any failure is logged and rethrown unchanged.
    LOG.warn(decodeString(-487842540 - 27804, -487842540 - 15367, key.toInt()))
    throw e
  }

  LOG.warn(decodeString(-487842540 - 27797, 487842540 + 15984, key.toInt()))
  return rdPatch
}

private val LOG = logger<BackendEditorHost>()

/*********************************************************************
 * Encoded string table and its decoder
 *********************************************************************/

// Two packed blobs; every entry after the first of a blob is prefixed by its length
private val encodedStrings: Array<String> = Array(17) { "" }.also { strings ->
  val mask = intArrayOf(16, 93, 108, 25, 50, 74, 48)
  // count is the next free slot in the table, shared across both blobs.
  var count = 0
  // Each triple holds a blob, the length of its first entry and a per-blob XOR key.
  for ((blob, firstLength, blobKey) in listOf(Triple("", 27, 1), Triple("", 13, 80))) {
    var pos = -1
    var length = firstLength
    while (blob.isNotEmpty()) {
      pos++
      val chars = blob.substring(pos, pos + length).toCharArray()
      var j = 0
      do {
        // The mask cycles every 7 chars. For example, at j = 8 with blobKey 1 the key is 1 xor
        // mask[1] = 1 xor 93 = 92.
        chars[j] = (chars[j].code xor (blobKey xor mask[j % 7])).toChar()
        j++
      } while (j < chars.size)
      strings[count++] = String(chars).intern()
      pos += length
      if (pos >= blob.length) break
      // The char just after an entry gives the next entry's length; the break above stops once the
      // blob is exhausted.
      length = blob[pos].code
    }
  }
}
/**
 * This has the same size as the table and each slot stays null until its entry is first decoded.
 */
private val stringCache: Array<String?> = arrayOfNulls(17)

/**
 * index1 xor seed xor 0x2049 selects the slot. The low and high bytes of index2 xor seed give the
 * starting keys for even and odd positions, each reduced by a shiftTable value chosen by the first
 * char. The result is cached per slot, so later calls for that slot ignore index2.
 */
private fun decodeString(index1: Int, index2: Int, seed: Int): String {
  val cipher = (index1 xor seed xor 0x2049) and 0xffff
  if (encodedStrings[cipher].isEmpty()) return ""
  if (stringCache[cipher] == null) {
    val chars = encodedStrings[cipher].toCharArray()
    val shiftTable = shiftTable
    val key0 = shiftTable[chars[0].code and 0xff]
    var key1 = ((index2 xor seed) and 0xff) - key0
    // This wraps the key into 0..255. For example, a low byte of 10 with key0 = 187 gives 10 - 187
    // = -177, and adding 256 gives 79.
    if (key1 < 0) key1 += 0x100
    var key2 = (((index2 xor seed) and 0xffff) ushr 8) - key0
    if (key2 < 0) key2 += 0x100
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor key1).toChar()
        // The shifts under the 0xff mask form an 8-bit rotate right by 3, so 0x01 becomes 0x20.
        // The decoded char is then XORed in, chaining each key to the previous output of its
        // parity.
        key1 = (((key1 ushr 3) or (key1 shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (chars[i].code xor key2).toChar()
        key2 = (((key2 ushr 3) or (key2 shl 5)) xor chars[i].code) and 0xff
      }
    }
    stringCache[cipher] = String(chars).intern()
  }
  // The assertion holds because the slot was filled just above whenever it was empty.
  return stringCache[cipher]!!
}

/**
 * The table has 256 entries, indexed by the low byte of an entry's first char.
 */
private val shiftTable: IntArray = intArrayOf(
  187, 16, 110, 1, 97, 171, 5, 9, 124, 122,
  159, 179, 112, 230, 202, 74, 46, 228, 205, 4,
  71, 213, 138, 231, 224, 56, 172, 249, 216, 189,
  238, 239, 120, 167, 30, 23, 146, 192, 222, 51,
  45, 210, 77, 123, 191, 103, 245, 128, 169, 26,
  207, 242, 186, 157, 117, 220, 182, 0, 62, 156,
  163, 119, 217, 36, 53, 134, 233, 161, 148, 173,
  55, 247, 92, 218, 69, 176, 155, 240, 185, 246,
  85, 20, 241, 131, 135, 15, 219, 195, 87, 44,
  11, 32, 147, 57, 70, 34, 125, 47, 83, 225,
  41, 42, 250, 66, 212, 86, 255, 168, 206, 27,
  29, 236, 107, 94, 244, 33, 60, 81, 19, 100,
  150, 180, 143, 248, 126, 162, 201, 188, 151, 12,
  25, 80, 35, 232, 204, 198, 252, 177, 24, 132,
  61, 59, 93, 160, 196, 22, 190, 64, 14, 184,
  115, 48, 10, 31, 39, 235, 43, 88, 170, 153,
  54, 90, 237, 149, 127, 175, 193, 211, 99, 98,
  178, 200, 58, 89, 114, 121, 78, 234, 214, 199,
  28, 108, 91, 37, 209, 221, 113, 141, 38, 133,
  104, 139, 130, 118, 215, 226, 50, 79, 164, 137,
  8, 68, 111, 203, 136, 76, 73, 82, 165, 158,
  7, 152, 102, 251, 2, 144, 3, 75, 17, 194,
  140, 142, 109, 253, 96, 106, 223, 154, 49, 95,
  229, 197, 101, 6, 67, 129, 63, 166, 40, 13,
  243, 65, 181, 254, 227, 21, 183, 52, 18, 105,
  116, 72, 84, 145, 174, 208
)
