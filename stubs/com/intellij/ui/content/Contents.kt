// Stand-in for the host's tool-window contents.
package com.intellij.ui.content

import javax.swing.JComponent

/**
 * In this stub the name and component are fixed, but the host's Content lets both be changed.
 */
class Content(val component: JComponent, val displayName: String?)

interface ContentManagerListener {
  fun contentAdded(content: Content) {}
  fun contentRemoved(content: Content) {}
}

interface ContentManager {
  val component: JComponent
  val contents: List<Content>
  var selectedContent: Content?
  fun addContent(content: Content)
  fun removeContent(content: Content): Boolean
  fun addContentManagerListener(listener: ContentManagerListener)
}
