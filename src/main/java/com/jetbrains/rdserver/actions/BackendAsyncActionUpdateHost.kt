/*
 * Turns what an action update session cached into the models sent for a group expansion. Cached
 * entries of separators, empty actions, composite wrappers and frontend-only actions are skipped,
 * and each remaining action gets an id: its registered id, else its merge id, else a dynamic id.
 * Cached presentations become presentation models together with any inline actions, and cached
 * children lists become children models. Groups whose children were cached but whose presentation
 * was not are updated afterwards, and the result is checked against the requested group, with
 * problems logged. The file's string constants come from a table filled once at load and decoded
 * lazily, one slot at a time.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Encoded string constants of this file; each entry is decoded on first use by decodeString.
private val encodedStrings: Array<String?> = loadEncodedStrings()
/**
 * Per-slot cache of decoded strings, filled by decodeString so each slot is decoded at most once.
 */
private val decodedStrings = arrayOfNulls<String>(17)

private val LOG = Logger.getInstance(BackendAsyncActionHost::class.java)
private val CompositeIdWrapperGroupKey = Key.create<List<AnAction>>(
  decodeString(-450749730 - 17101, -450749730 - 18958, 125902220533600L.toInt()))

/**
 * Returns presentations, children lists and inline-action lists, in that order; a null targetGroup
 * skips the final consistency check.
 */
suspend fun dumpUpdateSessionCaches(updateSession: SuspendingUpdateSession,
                                    session: ClientAppSession,
                                    converter: BackendActionConverter,
                                    options: BackendActionConverter.Options,
                                    targetGroup: ActionGroup?): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  // Suspends until the holder service is available; the cast fails with ClassCastException if the
  // session is not a ComponentManagerEx.
  val dynamicIdsHolder = (session as ComponentManagerEx).getServiceAsync(DynamicActionsIdHolder::class.java)
  val presentationResult = ArrayList<ActionIdAndPresentationModel>()
  // Ids that already have a presentation, used after the walk to find groups that still need one.
  val presentationSet = HashSet<String>()
  val inlineActions = ArrayList<GroupIdAndChildrenModel>()
  val childrenResult = ArrayList<GroupIdAndChildrenModel>()
  val updateSessionWithCaches = updateSession as SuspendingUpdateSessionInternal
  // Id to group action for each cached children entry; if two entries share an id, the later one
  // replaces the earlier.
  val childrenMap = HashMap<String, AnAction>()
  // Called once per cache entry, so one action can be visited several times under different keys.
  updateSessionWithCaches.visitCaches { action, key, value ->
    if (action is Separator) return@visitCaches
    if (action is EmptyAction) return@visitCaches
    if (action is CompositeIdWrapperGroup) return@visitCaches
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) return@visitCaches
    // Example: an action with no registered id that implements ActionWithMergeId is sent under its
    // merge id; otherwise the holder gives it a dynamic id.
    val id = BackendActionIdProvider.getId(action, session) ?: ((action as? ActionWithMergeId)?.mergeId ?: dynamicIdsHolder.getOrCreateId(action))
    if (key == decodeString(-1419619170 + -(-19168).toChar().code, -1419619170 + -(-23485).toChar().code, 26348204709899L.toInt())) {
      // Entries under this key hold the action's Presentation.
      val presentation = value as Presentation
      val presentationModel = presentation.toModel(action, session)
      presentationResult.add(ActionIdAndPresentationModel(id, presentationModel))
      presentationSet.add(id)
      // Inline actions in the presentation's client property are sent as a children list under the
      // same id and converted like any other children.
      presentation.getClientProperty(ActionUtil.INLINE_ACTIONS)?.let { children ->
        inlineActions.add(GroupIdAndChildrenModel(id, children.mapNotNull { converter.createModel(it, options) }))
      }
    }
    else if (key == decodeString(-1419619170 + -(-19163).toChar().code, 1419619170 + (-28200).toChar().code, 26348204709899L.toInt())) {
      // Here the value is the group's cached children; frontend-only children are dropped before
      // conversion, and the converter drops still more.
      val realChildren = (value as List<AnAction>).filterNot {
        (it as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly
      }
      val childrenModels = realChildren.mapNotNull { converter.createModel(it, options) }
      childrenResult.add(GroupIdAndChildrenModel(id, childrenModels))
      childrenMap[id] = action
    }
  }
  // Waits for every update started inside; if one fails, the others are cancelled and the failure
  // is rethrown.
  coroutineScope {
    // Example: a group whose children were cached but whose presentation was not gets its
    // presentation here. awaitAll keeps the order of childrenResult, and these models are appended
    // after those found in the walk.
    presentationResult.addAll(childrenResult.filter { !presentationSet.contains(it.id) }.map {
      async {
        // The lookup cannot be null, because every children entry's id was put into childrenMap
        // during the same walk.
        val action = childrenMap[it.id]!!
        val presentation = updateSession.presentationEx(action)
        ActionIdAndPresentationModel(it.id, presentation.toModel(action, session))
      }
    }.awaitAll())
  }
  if (targetGroup != null) checkResultForTargetGroup(targetGroup, session, presentationResult, childrenResult, childrenMap)
  return Triple(presentationResult, childrenResult, inlineActions)
}

/**
 * Reports only through LOG.error and returns nothing, so the response already built is sent either
 * way.
 */
private fun checkResultForTargetGroup(targetGroup: ActionGroup, session: ClientAppSession,
                                      presentations: List<ActionIdAndPresentationModel>,
                                      children: List<GroupIdAndChildrenModel>,
                                      childrenMap: HashMap<String, AnAction>) {
  val compositeGroup = targetGroup as? CompositeIdWrapperGroup
  // An empty result logs the group's class and its id, preferring the wrapper's own id, and skips
  // the per-group check.
  if (presentations.isEmpty() && children.isEmpty()) {
    val id = compositeGroup?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decodeString(-63306810 - -(-32291).toChar().code, -63306810 - -(-9136).toChar().code, 83760388948702L.toInt())
              + targetGroup.javaClass.name
              + decodeString(-63306810 - -(-32290).toChar().code, -63306810 - -(-25223).toChar().code, 83760388948702L.toInt())
              + id)
    return
  }
  (compositeGroup?.actions ?: listOf(targetGroup))
    .asSequence().filterIsInstance<ActionGroup>().mapNotNull {
      // Each group among the wrapper's actions, or the target itself, that has no children entry
      // is collected; a group without an id is collected as null.
      val id = BackendActionIdProvider.getId(it, session)
      if (childrenMap[id] === null) id else null
    }.joinToString(decodeString(-63306810 - -(-32288).toChar().code, 63306810 - (-2841).toChar().code, 83760388948702L.toInt()))
    .takeIf { it.isNotEmpty() }?.let {
      LOG.error(decodeString(-63306810 - -(-32287).toChar().code, 63306810 - (-18166).toChar().code, 83760388948702L.toInt()) + it)
    }
}

// Splits the length-prefixed segments and unmasks every entry of the string table.
private fun loadEncodedStrings(): Array<String?> {
  // Each segment tuple gives its data, the length of its first entry and its mask. Entries follow
  // one another, each after a single length character, and each character is unmasked with the
  // segment mask xor a key that repeats every seven positions.
  val strings = arrayOfNulls<String>(17)
  var count = 0
  for ((data, firstLength, mask) in listOf(Triple("", 'W'.code, 54), Triple("", 0x1a, 118))) {
    var start = -1
    var length = firstLength
    while (data.isNotEmpty()) {
      // Skips the length character; on the first pass this moves start from -1 to 0, because the
      // first length comes from the tuple instead.
      start++
      val chars = data.substring(start, start + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (mask xor segmentKey(i % 7))).toChar()
      }
      strings[count++] = String(chars).intern()
      start += length
      if (start >= data.length) break
      // The character right after an entry gives the length of the next one.
      length = data[start].code
    }
  }
  return strings
}

/**
 * The else branch covers position 6, the last of the seven positions.
 */
private fun segmentKey(position: Int): Int = when (position) {
  0 -> 113; 1 -> 92; 2 -> 105; 3 -> 25; 4 -> 40; 5 -> 53
  else -> 2
}

private fun decodeString(index: Int, mask: Int, seed: Int): String {
  // The slot must fall within the 17-entry tables, or the lookup throws
  // ArrayIndexOutOfBoundsException.
  val slot = (index xor seed xor 0x477e) and 0xffff
  // A missing or empty table entry returns "" without caching it.
  if (encodedStrings[slot].isNullOrEmpty()) return ""
  decodedStrings[slot]?.let { return it }
  val chars = encodedStrings[slot]!!.toCharArray()
  // Passes the low byte of the entry's first character through the substitution table to get the
  // shift subtracted from both starting keys.
  val shift = substitution(chars[0].code and 0xff)
  val bits = mask xor seed
  // Keys for even and odd positions start from the low and second bytes of mask xor seed, less the
  // shift, wrapped into 0 to 255.
  var even = ((bits and 0xff) - shift).let { if (it < 0) it + 256 else it }
  var odd = (((bits and 0xffff) ushr 8) - shift).let { if (it < 0) it + 256 else it }
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor even).toChar()
      // After each use a key is rotated right by 3 within 8 bits and mixed with the decoded
      // character, so each character depends on the earlier ones at the same parity and decoding
      // must run left to right.
      even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor odd).toChar()
      odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
    }
  }
  // Interned and cached, so later calls for the same slot return the same instance.
  return String(chars).intern().also { decodedStrings[slot] = it }
}

/**
 * Maps a byte to a byte; 255 and any value outside 0 to 254 fall to the else branch.
 */
private fun substitution(value: Int): Int = when (value) {
  0 -> 55; 1 -> 184; 2 -> 87; 3 -> 64; 4 -> 2; 5 -> 36; 6 -> 242; 7 -> 206
  8 -> 37; 9 -> 145; 10 -> 214; 11 -> 10; 12 -> 212; 13 -> 13; 14 -> 210; 15 -> 90
  16 -> 61; 17 -> 89; 18 -> 151; 19 -> 249; 20 -> 196; 21 -> 104; 22 -> 188; 23 -> 194
  24 -> 168; 25 -> 57; 26 -> 237; 27 -> 97; 28 -> 68; 29 -> 181; 30 -> 66; 31 -> 162
  32 -> 186; 33 -> 169; 34 -> 179; 35 -> 216; 36 -> 230; 37 -> 255; 38 -> 73; 39 -> 12
  40 -> 38; 41 -> 250; 42 -> 149; 43 -> 219; 44 -> 180; 45 -> 99; 46 -> 114; 47 -> 201
  48 -> 5; 49 -> 47; 50 -> 189; 51 -> 138; 52 -> 62; 53 -> 49; 54 -> 128; 55 -> 88
  56 -> 254; 57 -> 238; 58 -> 130; 59 -> 134; 60 -> 137; 61 -> 108; 62 -> 51; 63 -> 125
  64 -> 58; 65 -> 215; 66 -> 144; 67 -> 164; 68 -> 147; 69 -> 18; 70 -> 193; 71 -> 107
  72 -> 124; 73 -> 0; 74 -> 111; 75 -> 40; 76 -> 228; 77 -> 150; 78 -> 101; 79 -> 126
  80 -> 227; 81 -> 139; 82 -> 190; 83 -> 19; 84 -> 85; 85 -> 48; 86 -> 74; 87 -> 75
  88 -> 245; 89 -> 93; 90 -> 127; 91 -> 135; 92 -> 140; 93 -> 172; 94 -> 79; 95 -> 83
  96 -> 148; 97 -> 178; 98 -> 17; 99 -> 123; 100 -> 236; 101 -> 31; 102 -> 129; 103 -> 191
  104 -> 84; 105 -> 156; 106 -> 1; 107 -> 244; 108 -> 234; 109 -> 63; 110 -> 240; 111 -> 157
  112 -> 67; 113 -> 81; 114 -> 100; 115 -> 69; 116 -> 203; 117 -> 103; 118 -> 115; 119 -> 46
  120 -> 24; 121 -> 76; 122 -> 199; 123 -> 45; 124 -> 211; 125 -> 155; 126 -> 109; 127 -> 174
  128 -> 43; 129 -> 121; 130 -> 86; 131 -> 161; 132 -> 232; 133 -> 252; 134 -> 204; 135 -> 220
  136 -> 15; 137 -> 133; 138 -> 154; 139 -> 54; 140 -> 187; 141 -> 233; 142 -> 122; 143 -> 29
  144 -> 207; 145 -> 136; 146 -> 59; 147 -> 165; 148 -> 44; 149 -> 14; 150 -> 235; 151 -> 78
  152 -> 224; 153 -> 34; 154 -> 221; 155 -> 120; 156 -> 70; 157 -> 9; 158 -> 160; 159 -> 158
  160 -> 132; 161 -> 98; 162 -> 94; 163 -> 65; 164 -> 80; 165 -> 226; 166 -> 52; 167 -> 22
  168 -> 231; 169 -> 213; 170 -> 143; 171 -> 146; 172 -> 71; 173 -> 176; 174 -> 95; 175 -> 39
  176 -> 7; 177 -> 96; 178 -> 20; 179 -> 159; 180 -> 239; 181 -> 205; 182 -> 251; 183 -> 197
  184 -> 41; 185 -> 182; 186 -> 119; 187 -> 110; 188 -> 27; 189 -> 208; 190 -> 3; 191 -> 185
  192 -> 253; 193 -> 198; 194 -> 202; 195 -> 35; 196 -> 113; 197 -> 33; 198 -> 50; 199 -> 217
  200 -> 229; 201 -> 4; 202 -> 223; 203 -> 28; 204 -> 163; 205 -> 222; 206 -> 243; 207 -> 218
  208 -> 112; 209 -> 30; 210 -> 56; 211 -> 142; 212 -> 192; 213 -> 6; 214 -> 26; 215 -> 153
  216 -> 25; 217 -> 177; 218 -> 21; 219 -> 167; 220 -> 42; 221 -> 116; 222 -> 23; 223 -> 246
  224 -> 173; 225 -> 195; 226 -> 72; 227 -> 102; 228 -> 118; 229 -> 11; 230 -> 141; 231 -> 200
  232 -> 241; 233 -> 131; 234 -> 16; 235 -> 171; 236 -> 117; 237 -> 152; 238 -> 82; 239 -> 225
  240 -> 105; 241 -> 91; 242 -> 248; 243 -> 53; 244 -> 106; 245 -> 77; 246 -> 60; 247 -> 170
  248 -> 175; 249 -> 92; 250 -> 209; 251 -> 183; 252 -> 32; 253 -> 8; 254 -> 166
  else -> 247
}
