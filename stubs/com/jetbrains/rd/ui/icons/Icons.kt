// Stand-in for the protocol library's icon models: an icon's size and description.
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel

import javax.swing.Icon


fun Icon.toModel(): IconModel = IconModel(iconWidth, iconHeight, (this as? javax.swing.ImageIcon)?.description ?: javaClass.simpleName)
