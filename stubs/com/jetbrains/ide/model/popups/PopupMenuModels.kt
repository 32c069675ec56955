// Stand-in for the protocol's popup-menu models: data holders with reactive fields and the calls the client makes.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.reactive.Property

/**
 * RdPopupMenuModel and its submenu models are plain objects in this stub. Their Property fields
 * notify only listeners in this process, and each RdCall runs the handler set on the same object.
 * rd protocol models instead carry such fields between backend and client over a bound protocol.
 */
abstract class RdPopupWindowContext

class RdDefaultPopupWindowContext : RdPopupWindowContext()

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }

enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableIntentionActionProperties(val isShowIcon: Boolean, val isSelectable: Boolean, val isShowSubmenu: Boolean, val tooltipText: String?)

data class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val overlayIcon: IconModel?,
  val text: RdRichText,
  val shortcut: RdRichText?,
  val actionId: String?,
  val checked: Boolean?,
  val disabledHint: String?,
  val hideIfDisabled: Boolean,
  val isEnabled: Boolean,
  val hasSubmenu: Boolean,
  val containsSelf: Boolean,
  val children: List<RdPopupMenuModelItem>,
  val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val popupActionProperties: RdCustomizableIntentionActionProperties?,
)

data class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val firstVisibleIndex: Int)

/** The client asks for an item's submenu; the backend sets [submenu]. */
class RdExpandSubmenuRequest(val expandedItem: Int) {
  val submenu = Property<RdPopupSubmenuModel?>(null)
}

open class RdPopupSubmenuModel(val title: String?, val isActive: Boolean, val isFocusable: Boolean) {
  val items = Property<RdPopupMenuModelItems?>(null)
  val executeItem = RdCall<Int, Boolean>()
  val isPrepared = Property(false)
}

class RdPopupMenuModel(
  val adText: List<String>,
  val context: RdPopupWindowContext,
  title: String?,
  isActive: Boolean,
  isFocusable: Boolean,
) : RdPopupSubmenuModel(title, isActive, isFocusable) {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = Property<RdExpandSubmenuRequest?>(null)
}
