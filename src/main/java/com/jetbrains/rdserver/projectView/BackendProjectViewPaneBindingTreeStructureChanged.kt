/*
 * Defers asking the binding to start syncing from root; a null root throws NullPointerException
 * instead.
 */
package com.jetbrains.rdserver.projectView

internal class BackendProjectViewPaneBindingTreeStructureChanged(
    private val binding: BackendProjectViewPaneBinding,
    private val root: Any?,
) {
  suspend fun invokeSuspend() {
    binding.startSyncingSuspending(root!!)
  }
}
