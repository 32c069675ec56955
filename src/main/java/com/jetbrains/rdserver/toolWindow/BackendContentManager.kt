/*
 * Holds a tool window's contents in insertion order and shows the selected one as the only child
 * of a border-layout panel that carries an empty text. Adding and removing content update the
 * selection, then notify listeners.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.Disposable
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The contents a tool window's factory adds; its component shows the selected one, or an empty text. */
class BackendContentManager(private val toolWindow: BackendToolWindow) : ContentManager, Disposable {
  private val _contents = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  private class ContentPanel : JPanel(BorderLayout()), ComponentWithEmptyText {
    override val emptyText = StatusText()
  }

  override val component: JComponent = ContentPanel()
  /**
   * A snapshot, so callers may iterate while contents change.
   */
  override val contents: List<Content> get() = _contents.toList()

  /**
   * Swaps the panel's single child. Null leaves the panel empty.
   */
  override var selectedContent: Content? = null
    set(value) {
      field = value
      component.removeAll()
      value?.let { component.add(it.component, BorderLayout.CENTER) }
    }

  override fun addContent(content: Content) {
    _contents.add(content)
    // Only the first content added becomes selected on its own.
    if (selectedContent == null) selectedContent = content
    listeners.forEach { it.contentAdded(content) }
  }

  override fun removeContent(content: Content): Boolean {
    // An unknown content gives false and notifies no one.
    if (!_contents.remove(content)) return false
    // Removing the selected content selects the first remaining one, or null when none remain.
    if (selectedContent === content) selectedContent = _contents.firstOrNull()
    listeners.forEach { it.contentRemoved(content) }
    return true
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun dispose() {
    // Removes each content before the listeners are cleared, so every listener hears each removal.
    _contents.toList().forEach(::removeContent)
    listeners.clear()
  }
}
