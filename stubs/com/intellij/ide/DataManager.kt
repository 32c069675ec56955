// Stand-in for the host's data manager: a component's data context holds the component and what it or its parents provide.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import java.awt.Component
import javax.swing.JComponent

class DataManager {
  fun getDataContext(component: Component): DataContext = object : DataContext {
    override fun getData(dataId: String): Any? {
      if (dataId == "contextComponent") return component
      var current: Component? = component
      while (current != null) {
        (current as? JComponent)?.getClientProperty(dataId)?.let { return it }
        current = current.parent
      }
      return null
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): DataManager = ApplicationManager.getApplication().getService(DataManager::class.java)
  }
}
