/*
 * Builds the popup-menu model for the Alt+Enter intention list of one client project session and
 * editor, and answers that model's execute, preview and submenu requests. Conversion gives every
 * entry a fresh numeric id from the shared idCounter and records it in two maps, and each later
 * request finds its action through those maps. Top-level entries come from CachedIntentions, and
 * their option actions become nested children. Expanding a submenu converts those options again
 * under new ids. The companion object rebuilds a table of packed text and decodes entries on
 * demand for the log calls.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.PriorityAction.Priority
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.stringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper

import javax.swing.Icon

/**
 * One instance serves one menu, and its maps only grow. Ids handed out by createModel or
 * onExpandSubmenu stay resolvable for as long as the instance lives.
 */
class AltEnterMenu(private val session: ClientProjectSession, private val editor: Editor) {
  /**
   * Only top-level entries land here, so preview fixOffset lookups and submenu expansion work only
   * for ids created from CachedIntentions entries.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Every converted entry is recorded here, top-level and nested, so executeItem and previewItem
   * can resolve any id the client sends.
   */
  private val actionsById = mutableMapOf<Int,IntentionAction>()

  /**
   * Items are converted before the handlers are attached, and isPrepared is set only at the end,
   * so the client sees a complete model with working callbacks.
   */
  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    val menuModel = RdPopupMenuModel(emptyList(),
                                     RdDefaultPopupWindowContext(),
                                     null,
                                     isActive = true,
                                     isFocusable = true)
    val rdItems = convertItems(cachedIntentions, session)
    // Conversion runs here, so every id in this list is already in the maps before any handler can
    // be called.
    menuModel.items.set(RdPopupMenuModelItems(rdItems, 0, 0))

    menuModel.executeItem.setSuspendPreserveClientId { lt, itemId -> executeItem(lt, itemId) }
    menuModel.previewItem.setSuspendPreserveClientId { lt, itemId -> previewItem(lt, itemId) }
    // The callback runs for each non-null expand request with that request's nested lifetime, and
    // the subscription ends with the lifetime passed to createModel.
    menuModel.expandSubmenu.viewNotNull(lifetime) { lt, er -> onExpandSubmenu(lt, er) }

    menuModel.isPrepared.set(true)

    return menuModel
  }

  /**
   * Returns true for an unknown id or a dead lifetime, project or editor, and false when dumb mode
   * forbids the action or no PSI file is found. Otherwise it returns the result of the
   * helper-wrapped invocation.
   */
  private suspend fun executeItem(lifetime: Lifetime, itemId: Int): Boolean {
    val intention = actionsById[itemId] ?: return true

    // hide all popups if they belong to hint manager
    HintManager.getInstance().hideAllHints()

    // The disposal checks come before the DumbService check, which needs a live project to query.
    when {
      lifetime.isNotAlive -> return true
      this.session.project.isDisposed -> return true
      this.editor.isDisposed -> return true

      !DumbService.getInstance(this.session.project).isUsableInCurrentContext(intention) -> return false
    }

    // The PSI file is read with documents committed, so it matches the editor text the intention
    // will act on.
    val fileInEditor = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false
    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(intention)) {
      // The non-cancelable section keeps a cancelled coroutine from stopping the intention partway
      // through its change.
      Cancellation.withNonCancelableSection().use {
        ShowIntentionActionsHandler.chooseActionAndInvoke(
          fileInEditor,
          editor,
          intention,
          intention.text
        )
      }
    }
  }

  /**
   * Mirrors executeItem's checks, but every failure, including an unknown id or a missing PSI
   * file, yields null instead of a flag.
   */
  private suspend fun previewItem(lifetime: Lifetime, itemId: Int): RdIntentionPreviewInfo? {
    val intention = actionsById[itemId] ?: return null
    HintManager.getInstance().hideAllHints()

    when {
      lifetime.isNotAlive -> return null
      this.session.project.isDisposed -> return null
      this.editor.isDisposed -> return null

      !DumbService.getInstance(this.session.project).isUsableInCurrentContext(intention) -> return null
    }

    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val psiFile = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      // Nested option actions have no entry in itemsById, so they are previewed with offset -1.
      val fixOffset = itemsById[itemId]?.fixOffset ?: -1
      val previewInfo = IntentionPreviewComputable(session.project, intention, psiFile, editor, fixOffset).call()
      // When the preview has no counterpart in the client model, null is returned and, at trace
      // level only, the preview's class name and value are logged.
      previewInfo.toRd().also { result ->
        if (result == null) {
          if (LOG.isTraceEnabled) {
            LOG.trace(decryptString(171701700 + 18800, 171701700 + 28898, 22398082737265L.toInt()) +
                      previewInfo.javaClass.simpleName +
                      decryptString(171701700 + 18801, -171701700 - 3591, 22398082737265L.toInt()) +
                      previewInfo)
          }
        }
      }
    }
  }

  /**
   * Filters before mapping, so unsupported actions never consume an id. Icon and kind for each
   * entry come from the same cache.
   */
  private fun convertItems(cachedIntentions: CachedIntentions, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return cachedIntentions.allActions
      .filter { isSupported(it.action, session) }
      .map { convertItem(it, cachedIntentions.getIcon(it), getKind(cachedIntentions, it), session) }
  }

  /**
   * The first matching category wins. For example, an action listed in both errorFixes and
   * intentions is reported as ErrorFix.
   */
  private fun getKind(cachedIntentions: CachedIntentions, action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    return when {
      action in cachedIntentions.errorFixes -> RdPopupMenuItemKind.ErrorFix
      action in cachedIntentions.inspectionFixes -> RdPopupMenuItemKind.InspectionFix
      action in cachedIntentions.intentions -> RdPopupMenuItemKind.Intention
      action in cachedIntentions.gutters -> RdPopupMenuItemKind.Gutter
      action in cachedIntentions.notifications -> RdPopupMenuItemKind.Notification
      else -> RdPopupMenuItemKind.Other
    }
  }

  /**
   * Delegates are unwrapped first, so a wrapped PriorityAction still gets its priority. Actions
   * that are not PriorityAction get null.
   */
  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? {
    val unwrapped = IntentionActionDelegate.unwrap(intention)
    if (unwrapped !is PriorityAction) return null

    return when (unwrapped.priority) {
      Priority.TOP -> RdPopupMenuItemPriority.TOP
      Priority.HIGH -> RdPopupMenuItemPriority.HIGH
      Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
      Priority.LOW -> RdPopupMenuItemPriority.LOW
      Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
    }
  }

  /**
   * Registers the entry in both maps, then passes its optionActions as children, which
   * doConvertItem converts eagerly under further new ids.
   */
  private fun convertItem(item: IntentionActionWithTextCaching, icon: Icon?, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    val itemId = idCounter.incrementAndGet()
    itemsById[itemId] = item
    actionsById[itemId] = item.action
    return doConvertItem(item.action, itemId, icon, item.optionActions, kind, session)
  }

  private fun tryGetActionId(intention: IntentionAction): String? {
    return if (intention is AnAction) ActionManager.getInstance().getId(intention) else null
  }

  /**
   * A controller session sees every action, while other sessions lose RunInspectionIntention
   * entries.
   */
  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
    return when {
      projectSession.isController -> true
      action is RunInspectionIntention -> false

      else -> true
    }
  }

  /**
   * Each nested action gets an empty child list, so menus go at most one level deep below a
   * top-level entry.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return intentions
      .filter { isSupported(it, session) }
      .map { convertItem(it, emptyList(), session) }
  }

  /**
   * The icon is requested with flags 0. The entry goes only into actionsById and is always of kind
   * Other.
   */
  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    val icon = (intention as? Iconable)?.getIcon(0)
    val itemId = idCounter.incrementAndGet()
    actionsById[itemId] = intention
    return doConvertItem(intention, itemId, icon, children, RdPopupMenuItemKind.Other, session)
  }

  /**
   * Shared by both conversion paths. The entry is always enabled and never hidden, and has a
   * submenu exactly when children is non-empty. Children are converted through the list overload.
   */
  private fun doConvertItem(intention: IntentionAction, itemId: Int, icon: Icon?, children: List<IntentionAction>, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    // Display options are copied only for CustomizableIntentionAction; other actions send null.
    val customizableProperties = if (intention is CustomizableIntentionAction) {
      RdCustomizableIntentionActionProperties(
        intention.isShowIcon,
        intention.isSelectable,
        intention.isShowSubmenu,
        intention.tooltipText)
    } else {
      null
    }

    val iconModel = if (icon == null) null else icon.toModel()
    val text = intention.text.toRichAttributedText()
    // Only the first string form of the first shortcut is sent, and any missing link in the chain
    // yields no shortcut.
    val shortcut = IntentionActionWithTextCaching.getShortcutSet(intention)?.
      stringPresentation?.firstOrNull()?.
      toRichAttributedText()
    return RdPopupMenuModelItem(
      itemId,
      iconModel,
      overlayIcon = null,
      text,
      shortcut,
      actionId = tryGetActionId(intention),
      checked = null,
      disabledHint = null,
      hideIfDisabled = false,
      isEnabled = true,
      !children.isEmpty(),
      containsSelf = false,
      children = convertItems(children, session),
      kind = kind,
      priority = getPriority(intention),
      popupActionProperties = customizableProperties)
  }

  /**
   * Looks up only top-level ids. An unknown id is logged at debug level and the request is left
   * without a submenu.
   */
  private fun onExpandSubmenu(lifetime: Lifetime, expandRequest: RdExpandSubmenuRequest) {
    val item = itemsById[expandRequest.expandedItem]
    if (item == null) {
      LOG.debug(decryptString(-472376280 - 57109, 472376280 + 52969, 18735119787604L.toInt()) + expandRequest.expandedItem)
      return
    }
    LOG.debug(decryptString(-472376280 - 57115, 472376280 + 52620, 18735119787604L.toInt()) + expandRequest.expandedItem)

    val rdSubMenu = RdPopupSubmenuModel(null,
                                        isActive = true,
                                        isFocusable = true)

    // Converting again here gives the options new ids, separate from the eager children built in
    // doConvertItem.
    rdSubMenu.items.set(RdPopupMenuModelItems(convertItems(item.optionActions, session), 0, 0))
    // Only execution is wired for submenu entries; no preview handler is attached to the submenu.
    rdSubMenu.executeItem.setSuspendPreserveClientId { lt, itemId -> executeItem(lt, itemId) }

    rdSubMenu.isPrepared.set(true)
    // The submenu is published last, after its items and handler are set and it is marked
    // prepared.
    expandRequest.submenu.set(rdSubMenu)
  }

  companion object {
    /**
     * Twenty slots filled once in init, and read-only afterwards.
     */
    private val packedStrings: Array<String?>
    /**
     * Holds the decoded result for each slot, filled the first time decryptString asks for it.
     */
    private val stringCache: Array<String?>

    // Unpacks the two encoded string blocks into the lookup table used by decryptString
    init {
      val strings = arrayOfNulls<String>(20)
      // The count returned by the first call is the start index of the second, so the second
      // call's entries follow the first call's in the table.
      val count = unpackStrings("", 7, 50, strings, 0)
      unpackStrings("", 31, 9, strings, count)
      packedStrings = strings
      stringCache = arrayOfNulls(20)
    }

    /**
     * Reads the blob as consecutive blocks. The first block's length is firstLength, and each
     * later length is the code of the character just after the previous block. Each character is
     * XORed with key xor a mask that cycles every 7 characters, so positions 1 and 8 share a mask.
     * Returns the next free index in target.
     */
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      if (blob.isEmpty()) return start
      var index = start
      var length = firstLength
      // Starting at -1 and incrementing first puts the first block at 0. Later, after position +=
      // length, the same increment skips the length character.
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var i = 0
        do {
          val mask = when (i % 7) { 0 -> 63; 1 -> 115; 2 -> 45; 3 -> 15; 4 -> 35; 5 -> 104; else -> 107 }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        target[index++] = String(chars).intern()
        position += length
        // Stops once a block ends at or past the blob's end, so no length is read beyond it.
        if (position >= blob.length) return index
        // each block is followed by the length of the next one
        length = blob[position].code
      }
    }

    /**
     * Picks a slot from the low 16 bits of index xor key xor a constant, and returns an empty
     * string for an absent or empty slot. On first use the slot is decoded with a shift chosen by
     * the first character's low byte, then cached, so later calls return the same interned string.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Masking with 0xffff keeps the slot in 0..65535. Only results inside the table's 20 slots
      // can be looked up.
      val slot = (index xor key xor 0xffffdb57.toInt()) and 0xffff
      if (packedStrings[slot].isNullOrEmpty()) return ""
      if (stringCache[slot] == null) {
        val chars = packedStrings[slot]!!.toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 203; 1 -> 134; 2 -> 101; 3 -> 33; 4 -> 174; 5 -> 163; 6 -> 136; 7 -> 246
          8 -> 20; 9 -> 138; 10 -> 72; 11 -> 26; 12 -> 139; 13 -> 114; 14 -> 222; 15 -> 207
          16 -> 241; 17 -> 31; 18 -> 104; 19 -> 21; 20 -> 59; 21 -> 205; 22 -> 196; 23 -> 162
          24 -> 57; 25 -> 218; 26 -> 108; 27 -> 98; 28 -> 34; 29 -> 61; 30 -> 152; 31 -> 80
          32 -> 132; 33 -> 51; 34 -> 116; 35 -> 54; 36 -> 107; 37 -> 215; 38 -> 42; 39 -> 32
          40 -> 40; 41 -> 110; 42 -> 195; 43 -> 89; 44 -> 157; 45 -> 198; 46 -> 92; 47 -> 122
          48 -> 64; 49 -> 121; 50 -> 124; 51 -> 63; 52 -> 154; 53 -> 151; 54 -> 46; 55 -> 28
          56 -> 190; 57 -> 106; 58 -> 97; 59 -> 56; 60 -> 0; 61 -> 161; 62 -> 169; 63 -> 189
          64 -> 23; 65 -> 248; 66 -> 192; 67 -> 245; 68 -> 85; 69 -> 58; 70 -> 186; 71 -> 173
          72 -> 11; 73 -> 226; 74 -> 38; 75 -> 208; 76 -> 74; 77 -> 25; 78 -> 243; 79 -> 219
          80 -> 117; 81 -> 213; 82 -> 175; 83 -> 128; 84 -> 145; 85 -> 112; 86 -> 242; 87 -> 79
          88 -> 159; 89 -> 44; 90 -> 55; 91 -> 156; 92 -> 130; 93 -> 223; 94 -> 16; 95 -> 201
          96 -> 179; 97 -> 131; 98 -> 49; 99 -> 172; 100 -> 3; 101 -> 24; 102 -> 8; 103 -> 143
          104 -> 177; 105 -> 158; 106 -> 182; 107 -> 91; 108 -> 19; 109 -> 30; 110 -> 209; 111 -> 230
          112 -> 191; 113 -> 100; 114 -> 149; 115 -> 73; 116 -> 90; 117 -> 47; 118 -> 200; 119 -> 252
          120 -> 187; 121 -> 249; 122 -> 78; 123 -> 220; 124 -> 253; 125 -> 214; 126 -> 96; 127 -> 127
          128 -> 251; 129 -> 250; 130 -> 137; 131 -> 50; 132 -> 221; 133 -> 125; 134 -> 129; 135 -> 140
          136 -> 144; 137 -> 188; 138 -> 216; 139 -> 43; 140 -> 1; 141 -> 228; 142 -> 10; 143 -> 41
          144 -> 81; 145 -> 150; 146 -> 37; 147 -> 71; 148 -> 115; 149 -> 231; 150 -> 12; 151 -> 2
          152 -> 109; 153 -> 118; 154 -> 93; 155 -> 141; 156 -> 185; 157 -> 148; 158 -> 48; 159 -> 239
          160 -> 120; 161 -> 168; 162 -> 171; 163 -> 167; 164 -> 103; 165 -> 13; 166 -> 238; 167 -> 204
          168 -> 197; 169 -> 194; 170 -> 126; 171 -> 62; 172 -> 135; 173 -> 232; 174 -> 212; 175 -> 210
          176 -> 240; 177 -> 82; 178 -> 69; 179 -> 146; 180 -> 142; 181 -> 165; 182 -> 119; 183 -> 170
          184 -> 7; 185 -> 133; 186 -> 237; 187 -> 229; 188 -> 224; 189 -> 22; 190 -> 206; 191 -> 77
          192 -> 4; 193 -> 184; 194 -> 52; 195 -> 84; 196 -> 105; 197 -> 193; 198 -> 5; 199 -> 217
          200 -> 113; 201 -> 36; 202 -> 67; 203 -> 123; 204 -> 166; 205 -> 147; 206 -> 178; 207 -> 99
          208 -> 9; 209 -> 111; 210 -> 160; 211 -> 83; 212 -> 181; 213 -> 255; 214 -> 17; 215 -> 153
          216 -> 27; 217 -> 180; 218 -> 76; 219 -> 254; 220 -> 95; 221 -> 155; 222 -> 87; 223 -> 15
          224 -> 70; 225 -> 18; 226 -> 235; 227 -> 176; 228 -> 211; 229 -> 39; 230 -> 225; 231 -> 233
          232 -> 66; 233 -> 183; 234 -> 53; 235 -> 247; 236 -> 68; 237 -> 102; 238 -> 236; 239 -> 14
          240 -> 202; 241 -> 164; 242 -> 88; 243 -> 65; 244 -> 227; 245 -> 35; 246 -> 199; 247 -> 75
          248 -> 244; 249 -> 29; 250 -> 60; 251 -> 234; 252 -> 45; 253 -> 94; 254 -> 86
          else -> 6
        }
        val mixed = seed xor key
        // Even positions start from the low byte of seed xor key, odd positions from the next
        // byte, each minus shift and wrapped into 0..255. For example, 10 minus 20 gives -10,
        // which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits, then XORed with the decoded character,
            // so each character depends on the earlier ones of the same parity. For example, a key
            // of 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        stringCache[slot] = String(chars).intern()
      }
      return stringCache[slot]!!
    }
  }

}
