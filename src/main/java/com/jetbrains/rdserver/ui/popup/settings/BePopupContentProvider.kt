package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/** What a backend popup shows, and what runs when it closes. */
abstract class BePopupContentProvider {
  var finalRunnable: Runnable? = null

  /** Adjusts the popup's settings to the content. */
  open fun modifySettings(settings: BePopupSettings) {}

  abstract fun getInitialContent(): JComponent

  /** Follows the client's [model] of the popup while [lifetime] lives. */
  open fun bind(model: BeAbstractPopup, lifetime: Lifetime) {}
}

/** A popup whose content the client sees through the mirrored window. */
class BeLuxPopupContentProvider(private val content: JComponent) : BePopupContentProvider() {
  override fun getInitialContent() = content
}

/** A chooser popup over a list, a table or a tree, with the builder's callbacks. */
class BeListPopupContentProvider<T> private constructor(private val chooser: JComponent) : BePopupContentProvider() {
  constructor(list: JList<T>) : this(list as JComponent)
  constructor(table: JTable) : this(table as JComponent)
  constructor(tree: JTree) : this(tree as JComponent)

  var itemChosenCallBack: Consumer<in T>? = null
  var itemsChosenCallBack: Consumer<in Set<T>>? = null
  var itemChosenRunnable: Runnable? = null
  var itemSelectedCallback: Consumer<in T>? = null
  var namerForFiltering: Function<in T, String>? = null
  var filterAlwaysVisible = false
  var autoSelectIfEmpty = true
  var shouldScrollToPreselectedValue = true
  var font: Font? = null
  var closeOnEnter = true
  var autoselectOnMove = false

  init {
    (chooser as? JList<*>)?.addListSelectionListener { event ->
      @Suppress("UNCHECKED_CAST")
      if (!event.valueIsAdjusting) (chooser.selectedValue as T?)?.let { itemSelectedCallback?.consume(it) }
    }
  }

  /** A chooser takes the focus and closes when clicked outside. */
  override fun modifySettings(settings: BePopupSettings) {
    settings.focusable = true
    settings.cancelOnClickOutside = true
  }

  override fun getInitialContent() = chooser

  /** The client closing the popup with OK chooses the selected items. */
  override fun bind(model: BeAbstractPopup, lifetime: Lifetime) {
    model.result.advise(lifetime) { if (it == DialogResult.OK) chooseSelected() }
  }

  /** The client chose the selected items: the callbacks get them. */
  @Suppress("UNCHECKED_CAST")
  fun chooseSelected() {
    val selected = (chooser as? JList<T>)?.selectedValuesList.orEmpty()
    selected.firstOrNull()?.let { itemChosenCallBack?.consume(it) }
    itemsChosenCallBack?.consume(selected.toSet())
    itemChosenRunnable?.run()
  }
}
