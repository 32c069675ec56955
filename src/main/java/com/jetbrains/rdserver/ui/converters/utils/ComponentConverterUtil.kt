/*
 * Maps a Swing component's state onto BeControl model properties: visibility, enabled and focus
 * flags, tooltip, margins from insets or borders, size constraints and label text with mnemonics.
 * Border and size conversion depend on the BeConversionContext, so the same component can convert
 * differently in a popup, tree grid or scroll pane. Helpers also dispatch a synthetic left click
 * and test whether a component sits in a modal or settings-like window. A private string table is
 * filled once at object initialization and decoded lazily, one entry at a time, by decryptString.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.BeConversionContext

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

import org.jetbrains.annotations.Nls

object ComponentConverterUtil {
  /**
   * Copies four Swing properties into the control; invisibleState is what a non-visible component
   * maps to, Hidden unless the caller picks another state.
   */
  fun BeControl.initDefaultProperties(
    component: JComponent,
    invisibleState: ControlVisibility = ControlVisibility.Hidden,
  ) {
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  /**
   * Reads only the component's own isVisible flag, so a visible child of a hidden parent still
   * reports Visible.
   */
  fun Component.getControlVisibility(
    invisibleState: ControlVisibility = ControlVisibility.Hidden,
  ): ControlVisibility {
    return if (isVisible) ControlVisibility.Visible else invisibleState
  }

  /**
   * True only when all four sides are exactly zero; negative insets count as non-empty.
   */
  fun Insets.isEmpty(): Boolean {
    return left == 0 &&
           top == 0 &&
           right == 0 &&
           bottom == 0
  }

  /**
   * All-zero insets return the same control with no margin added. JBInsets are passed through
   * BeUtil.descale, while plain Insets are copied as they are.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    if (insets.isEmpty()) return this
    val margin =
      if (insets is JBInsets)
        BeMarginsBuilder.margin(
          BeUtil.descale(insets.left),
          BeUtil.descale(insets.top),
          BeUtil.descale(insets.right),
          BeUtil.descale(insets.bottom),
        )
      else BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)

    // Resolves to the imported DSL overload that takes a BeMargin, not back to this function.
    return this.withMargin(margin)
  }

  /**
   * Copies raw values with no descaling, unlike withMargin(Insets).
   */
  fun Insets.toBeMargin(): BeMargin {
    return BeMarginsBuilder.margin(left, top, right, bottom)
  }

  fun String.toBeLabel(): BeLabel {
    val label = BeLabel(false)
    label.text.set(this)
    return label
  }

  /**
   * Tries each case in order: skipped components, no border, titled border, unnamed border, then
   * status bar widget names. Every other border becomes a margin from its insets.
   */
  fun BeControl.withBorder(
    component: JComponent,
    conversionContext: BeConversionContext,
  ): BeControl {
    if (component.doNotConvertBorder(conversionContext))
      return this

    val border = component.border ?: return this
    // Only the title, the left inside inset and the outside insets carry over; the other inside
    // sides are dropped.
    if (border is IdeaTitledBorder) {
      return withBorder(
        BeTitledBorder(
          border.title,
          border.insideInsets.left,
          border.outsideInsets.toBeMargin(),
        )
      )
    }
    if (border !is NamedBorder) {
      return withMargin(border.getBorderInsets(component))
    }

    // Status bar widget borders, plain or icon, add nothing, so the control gets no margin at all.
    val name = border.name
    if (
      name == JBUI.CurrentTheme.StatusBar.Widget.borderName() ||
        name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()
    ) {
      return this
    }

    return withMargin(border.getBorderInsets(component))
  }

  /**
   * Applies only in the contexts accepted by shouldConvertSizeConstraints. Each of preferred,
   * maximum and minimum size is added only if it was explicitly set and is positive on both axes.
   */
  fun BeControl.withSizeConstraints(
    component: JComponent,
    conversionContext: BeConversionContext,
  ): BeControl {
    // A preferred size of 0x20 fails this test and is skipped, even though it was set.
    fun Dimension.isNotEmpty(): Boolean {
      return width > 0 && height > 0
    }

    if (!conversionContext.shouldConvertSizeConstraints()) return this

    var ret = this
    if (component.isPreferredSizeSet() && component.preferredSize.isNotEmpty()) {
      ret =
        ret.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
    }
    if (component.isMaximumSizeSet() && component.maximumSize.isNotEmpty()) {
      ret = ret.withMaxSize(component.maximumSize.width, component.maximumSize.height)
    }
    if (component.isMinimumSizeSet() && component.minimumSize.isNotEmpty()) {
      ret = ret.withMinSize(component.minimumSize.width, component.minimumSize.height)
    }

    return ret
  }

  internal fun BeAbstractText.setTextFrom(
    @Nls text: String?,
    currentForeground: Color? = null,
    // Index of the mnemonic character; a negative value means it is computed from the text
    mnemonicIndex: Int = -1,
  ) {
    // Mnemonic processing runs for every subtype, so shortcutIndex may change even when the text
    // is neither rich text nor a label.
    val actualText = processMnemonic(text, mnemonicIndex)
    if (this is BeRichText) {
      // Colors that come from the theme become null here, so only an explicitly set foreground
      // reaches the rich text.
      this.text.set(actualText.toRichText(currentForeground.getCustomForeground()))
    } else if (this is BeLabel) {
      this.text.set(actualText)
    }
  }

  /**
   * Null text becomes an empty string. Text starting with the table string, ignoring case, is
   * returned whole and shortcutIndex is left untouched. Otherwise the index is set even when
   * negative, and the mnemonic marker is removed only when the index is 0 or more.
   */
  private fun BeAbstractText.processMnemonic(
    @Nls text: String?,
    mnemonicIndex: Int,
  ): String {
    val actualText = text ?: ""

    // The third argument is a Long cut to its low 32 bits by toInt.
    if (actualText.startsWith(decryptString(105313792, -105311630, 53000001735099L.toInt()), ignoreCase = true)) {
      return actualText
    }

    // compute the index from the text when none is given
    val index =
      if (mnemonicIndex < 0) {
        UIUtil.getDisplayMnemonicIndex(actualText)
      } else mnemonicIndex
    // A caller-given index of 0 or more still causes removeMnemonic to run on the text.
    val textWithoutMnemonic = if (index >= 0) UIUtil.removeMnemonic(actualText) else actualText
    shortcutIndex.set(index)
    return textWithoutMnemonic
  }

  /**
   * Null stays null, and any UIResource color also maps to null.
   */
  internal fun Color?.getCustomForeground(): Color? {
    return if (this is UIResource) null else this
  }

  /**
   * Prefers a non-empty controlId, then the string form of dataId, and returns an empty string
   * when neither exists.
   */
  internal fun BeControl.getControlOrDataId(): String {
    val id = controlId.value
    if (id.length != 0) return id
    return dataId.valueOrNull?.toString() ?: ""
  }

  /**
   * Clicks at the center of bounds, or at (0,0) when bounds is null, using button 1 with popup
   * trigger false.
   */
  internal fun JComponent.sendSyntheticClick(
    clickCount: Int,
    bounds: Rectangle?,
  ) {
    val center = bounds?.getCenter() ?: Point()

    // the event time comes from a reflectively resolved call
    val arguments = MethodLookup.callArguments()
    // The event time comes from a method found through MethodLookup and called with no receiver; a
    // result that is not a Long throws ClassCastException.
    val method: Method = MethodLookup.resolve(-2513035488591179890L, 19167451470996L)
    val time =
      try {
        method.invoke(null, *arguments) as Long
      } catch (e: InvocationTargetException) {
        // Unwraps the reflective wrapper so callers see the exception the target method threw.
        throw e.targetException
      }

    val event =
      ClickListener.SyntheticClickEvent(
        this,
        time,
        InputEvent.BUTTON1_DOWN_MASK,
        center.x,
        center.y,
        clickCount,
        false,
        MouseEvent.BUTTON1,
      )

    IdeEventQueue.getInstance().dispatchEvent(event)
  }

  /**
   * A null component or one with no window ancestor gives false. Windows that are not
   * RootPaneContainer skip both client property checks.
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) return false

    val window = SwingUtilities.getWindowAncestor(component) ?: return false

    // Check window modality
    if (isWindowOrItsAncestorModal(window)) return true

    // Check special properties
    if ((window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
      return true
    }

    // This key only has to be present with any value, while the settings host key above must equal
    // true.
    if ((window as? RootPaneContainer)?.rootPane?.getClientProperty(decryptString(1242974719, 1242960223, 83551241795142L.toInt())) !=
        null
    )
      return true

    return false
  }

  /**
   * Follows the owner chain until a modal Dialog is found or a window has no owner; a non-modal
   * dialog keeps the walk going upward.
   */
  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) return true
    val owner = window.owner

    if (owner == null) return false

    return isWindowOrItsAncestorModal(owner)
  }

  private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean {
    return when (this) {
      BeConversionContext.POPUP -> true
      BeConversionContext.TREE_GRID -> true
      else -> false
    }
  }

  /**
   * Toolbars and editor components are always skipped. A JTree is skipped only under SCROLL_PANE,
   * and because that branch is taken first, an invisible JTree under TREE_GRID still converts its
   * border.
   */
  private fun Component.doNotConvertBorder(
    conversionContext: BeConversionContext,
  ): Boolean {
    return when (this) {
      is ActionToolbar -> true
      is EditorComponentImpl -> true
      is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
      else -> !isVisible && conversionContext == BeConversionContext.TREE_GRID
    }
  }

  /**
   * Holds 256 entries, so the low byte of any first character is a valid index.
   */
  private val DECRYPT_KEYS =
  intArrayOf(
    72, 30, 91, 60, 69, 80, 235, 246, 153, 172, 59, 175, 99, 89, 210, 185, 97, 64, 176, 197,
    144, 36, 244, 66, 50, 7, 128, 15, 195, 182, 154, 10, 57, 6, 78, 139, 123, 37, 253, 206,
    93, 1, 100, 63, 84, 3, 209, 225, 9, 187, 58, 217, 87, 224, 73, 104, 103, 74, 28, 157,
    140, 186, 213, 11, 203, 94, 120, 184, 35, 234, 137, 198, 43, 145, 61, 68, 174, 114, 53, 156,
    107, 54, 86, 160, 237, 222, 166, 83, 189, 48, 121, 76, 21, 81, 70, 62, 232, 146, 250, 227,
    8, 23, 116, 138, 117, 147, 5, 241, 22, 199, 228, 240, 127, 130, 204, 252, 45, 90, 85, 219,
    161, 177, 239, 118, 214, 14, 88, 46, 167, 143, 211, 124, 212, 159, 221, 134, 251, 96, 205, 109,
    180, 150, 67, 77, 165, 17, 202, 71, 40, 201, 170, 151, 141, 113, 179, 32, 16, 52, 226, 75,
    49, 255, 208, 18, 236, 79, 181, 142, 135, 249, 98, 216, 119, 193, 56, 149, 29, 41, 122, 155,
    218, 231, 112, 168, 233, 31, 169, 230, 24, 223, 183, 111, 132, 55, 125, 162, 108, 178, 19, 47,
    101, 0, 207, 158, 20, 136, 44, 173, 105, 51, 82, 242, 190, 110, 39, 254, 238, 13, 247, 65,
    12, 26, 131, 245, 196, 163, 27, 229, 115, 188, 25, 38, 152, 34, 102, 164, 4, 42, 133, 33,
    243, 2, 171, 106, 200, 194, 92, 148, 220, 191, 129, 248, 126, 95, 192, 215,
  )

  /**
   * Cycled by position, i % 7, in the first decoding stage.
   */
  private val STAGE_ONE_KEYS = intArrayOf(10, 69, 74, 28, 54, 30, 74)

  /**
   * Both arrays have 20 slots; the second caches decoded results under the same index.
   */
  private val encryptedStrings: Array<String?> = arrayOfNulls(20)
  private val decryptedStrings: Array<String?> = arrayOfNulls(20)

  /**
   * Kotlin runs initializers in declaration order, so the key arrays above already exist here. The
   * second call starts at the count the first returns, so its entries follow.
   */
  init {
    val count = unpackStrings("", 6, 35, 0)
    unpackStrings("", 33, 83, count)
  }

  // Splits a packed blob into length-prefixed chunks and applies the first decoding stage to each
  private fun unpackStrings(packed: String, firstLength: Int, salt: Int, startIndex: Int): Int {
    // An empty blob adds no entries and returns startIndex unchanged.
    if (packed.isEmpty()) return startIndex
    var count = startIndex
    var length = firstLength
    var position = 0
    // The first chunk length is firstLength; after each chunk, the next character's code gives the
    // next length. Each character is XORed with salt xor STAGE_ONE_KEYS[i % 7]; for example, salt
    // 35 at i = 8 uses 35 xor 69 = 102.
    while (true) {
      val chars = packed.substring(position, position + length).toCharArray()
      var i = 0
      do {
        chars[i] = (chars[i].code xor (salt xor STAGE_ONE_KEYS[i % 7])).toChar()
        i++
      } while (i < chars.size)
      encryptedStrings[count++] = String(chars).intern()
      position += length
      if (position >= packed.length) return count
      length = packed[position].code
      position++
    }
  }

  private fun decryptString(CONST1: Int, CONST2: Int, CONST3: Int): String {
    // Only the low 16 bits of the XOR select the slot. A missing or empty entry yields an empty
    // string.
    val index = (CONST1 xor CONST3 xor 0x3fab) and 0xffff
    if (encryptedStrings[index].isNullOrEmpty()) return ""
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      val c0 = chars[0].code and 0xff
      val mask0 = DECRYPT_KEYS[c0]
      // The even-position mask starts from the low byte of CONST2 xor CONST3 and the odd-position
      // mask from the second byte, each minus a key looked up by the first character.
      var mask0Low = ((CONST2 xor CONST3) and 0xff) - mask0
      // The key is at most 255, so a single add of 256 brings the value into 0..255.
      if (mask0Low < 0) mask0Low += 256
      var mask0High = ((((CONST2 xor CONST3) and 0xffff) ushr 8)) - mask0
      if (mask0High < 0) mask0High += 256

      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor mask0Low).toChar()
          // Rotates the mask left by 5 within 8 bits, so 0x81 becomes 0x30, then mixes in the
          // decoded character. Each output therefore depends on earlier characters of the same
          // parity, which forces decoding from the start.
          mask0Low = ((mask0Low shl 5) or (mask0Low ushr 3)) xor chars[i].code
          mask0Low = mask0Low and 0xff
        } else {
          chars[i] = (chars[i].code xor mask0High).toChar()
          mask0High = ((mask0High shl 5) or (mask0High ushr 3)) xor chars[i].code
          mask0High = mask0High and 0xff
        }
      }

      // The cache is keyed only by index, so later calls get the first result whatever CONST2 they
      // pass.
      decryptedStrings[index] = chars.concatToString().intern()
    }

    return decryptedStrings[index]!!
  }
}
