package com.jetbrains.rdserver.projectView

internal class BackendProjectViewPaneBindingWaitTreeModelReady {
  suspend fun invokeSuspend() {
    // Intentionally empty: the call only has to complete.
  }
}
