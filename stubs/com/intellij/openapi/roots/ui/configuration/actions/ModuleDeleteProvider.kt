// Stand-in for the host's module deletion: it removes the modules in the context.
package com.intellij.openapi.roots.ui.configuration.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DeleteProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager

class ModuleDeleteProvider private constructor() : DeleteProvider {
  override fun canDeleteElement(dataContext: DataContext) = dataContext.getData("module.context.array") != null
  /**
   * Removes the modules from the manager's list at once, without the confirmation the platform's
   * provider asks for.
   */
  override fun deleteElement(dataContext: DataContext) {
    (dataContext.getData("module.context.array") as? Array<*>)?.filterIsInstance<Module>()?.forEach { ModuleManager.getInstance(it.project).modules.remove(it) }
  }

  companion object {
    private val instance = ModuleDeleteProvider()

    @JvmStatic
    fun getInstance(): DeleteProvider = instance
  }
}
