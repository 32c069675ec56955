// Stand-in for the host's list updater.
package com.intellij.openapi.ui

interface GenericListComponentUpdater<T> {
  fun replaceModel(data: List<T>)
}
