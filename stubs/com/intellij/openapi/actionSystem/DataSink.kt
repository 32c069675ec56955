// Stand-in for the host's data rules: a snapshot of the context's data, a sink of provided data, and the data keys.
package com.intellij.openapi.actionSystem

import com.intellij.ide.IdeView
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

interface DataSnapshot {
  operator fun <T> get(key: DataKey<T>): T?
}

/** Takes provided data: set at once, or computed lazily when asked for. */
class DataSink {
  private val values = LinkedHashMap<String, () -> Any?>()

  fun <T> set(key: DataKey<T>, value: T?) {
    if (value != null) values[key.name] = { value }
  }

  fun <T> lazy(key: DataKey<T>, compute: () -> T?) {
    values[key.name] = compute
  }

  val keys: Set<String> get() = values.keys

  /** The provided value of [key]'s name, computed now when lazy. */
  fun getData(name: String): Any? = values[name]?.invoke()
}

interface CopyProvider
interface CutProvider
interface PasteProvider
interface DeleteProvider {
  fun canDeleteElement(dataContext: DataContext): Boolean
  fun deleteElement(dataContext: DataContext)
}

object CommonDataKeys {
  @JvmField val NAVIGATABLE_ARRAY = DataKey.create<Array<*>>("NAVIGATABLE_ARRAY")
  @JvmField val VIRTUAL_FILE = DataKey.create<VirtualFile>("virtualFile")
}

object PlatformCoreDataKeys {
  @JvmField val CONTEXT_COMPONENT = DataKey.create<java.awt.Component>("contextComponent")
  @JvmField val SELECTED_ITEM = DataKey.create<Any>("selectedItem")
  @JvmField val SELECTED_ITEMS = DataKey.create<Array<*>>("selectedItems")
  @JvmField val MODULE = DataKey.create<Module>("module")
}

object LangDataKeys {
  @JvmField val IDE_VIEW = DataKey.create<IdeView>("IDEView")
  @JvmField val PSI_ELEMENT = DataKey.create<PsiElement>("psi.Element")
  @JvmField val PSI_ELEMENT_ARRAY = DataKey.create<Array<PsiElement>>("psi.Element.array")
  @JvmField val PASTE_TARGET_PSI_ELEMENT = DataKey.create<PsiElement>("psi.pasteTargetElement")
  @JvmField val MODULE_CONTEXT = DataKey.create<Module>("module.context")
  @JvmField val MODULE_CONTEXT_ARRAY = DataKey.create<Array<Module>>("module.context.array")
}
