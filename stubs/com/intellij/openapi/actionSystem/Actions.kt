// Stand-in for the host's action system: actions and groups, presentations (client properties, change listeners), update events, data contexts, the action manager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only text, enabled and visible are kept here, whereas the host's presentation also has a
 * description, icons and more.
 */
class Presentation(text: String? = null) {
  private val changes = PropertyChangeSupport(this)
  private val clientProperties = ConcurrentHashMap<Key<*>, Any>()

  var text: String? = text
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("text", old, value)
    }
  var isEnabled: Boolean = true
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("enabled", old, value)
    }
  var isVisible: Boolean = true
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("visible", old, value)
    }

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?
  fun <T> putClientProperty(key: Key<T>, value: T?) {
    if (value == null) clientProperties.remove(key) else clientProperties[key] = value
  }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)
  fun removePropertyChangeListener(listener: PropertyChangeListener) = changes.removePropertyChangeListener(listener)

  fun clone(): Presentation = Presentation(text).also { copy ->
    copy.isEnabled = isEnabled
    copy.isVisible = isVisible
    copy.clientProperties.putAll(clientProperties)
  }
}

interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    val EMPTY = object : DataContext {
      override fun getData(dataId: String): Any? = null
    }
  }
}

/** An update of [presentation] in [dataContext]. */
class AnActionEvent(val dataContext: DataContext, val presentation: Presentation)

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  /** Updates the event's presentation for its data context. */
  open fun update(e: AnActionEvent) {}
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  /** The group's say on the order of its visible children. */
  open fun postProcessVisibleChildren(visibleChildren: List<AnAction>): List<AnAction> = visibleChildren
}

open class DefaultActionGroup(text: String? = null, children: List<AnAction> = emptyList()) : ActionGroup(text) {
  private val children = CopyOnWriteArrayList(children)

  fun add(action: AnAction) {
    children.add(action)
  }

  fun addAll(vararg actions: AnAction) {
    children.addAll(actions)
  }

  fun removeAll() = children.clear()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator : AnAction()

class EmptyAction : AnAction()

/** The application's registered actions, by id. */
class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    // A repeated id silently replaces the earlier action here, whereas the host's manager reports
    // a duplicate id as an error.
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  fun getActionIds(): List<String> = actions.keys.sorted()

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}

object PlatformDataKeys {
  @JvmField
  val STATUS_BAR = DataKey.create<com.intellij.openapi.wm.StatusBar>("STATUS_BAR")
  @JvmField val COPY_PROVIDER = DataKey.create<CopyProvider>("copyProvider")
  @JvmField val CUT_PROVIDER = DataKey.create<CutProvider>("cutProvider")
  @JvmField val PASTE_PROVIDER = DataKey.create<PasteProvider>("pasteProvider")
  @JvmField val DELETE_ELEMENT_PROVIDER = DataKey.create<DeleteProvider>("deleteElementProvider")
  @JvmField val VIRTUAL_FILE_ARRAY = DataKey.create<Array<com.intellij.openapi.vfs.VirtualFile>>("virtualFileArray")
}
