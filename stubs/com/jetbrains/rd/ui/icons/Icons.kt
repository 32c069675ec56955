// Stand-in for the protocol library's icon models: an icon's size and description.
package com.jetbrains.rd.ui.icons

import javax.swing.Icon

data class IconModel(val width: Int, val height: Int, val description: String)

fun Icon.toModel(): IconModel = IconModel(iconWidth, iconHeight, (this as? javax.swing.ImageIcon)?.description ?: javaClass.simpleName)
