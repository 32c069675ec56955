package com.jetbrains.rdserver.options

/** Where the client's settings dialogs are hosted on the backend. */
object BackendRemoteSettingsHost {
  /** The client property that marks the root pane of a window hosting a client's settings. */
  const val SETTINGS_HOST_WINDOW_KEY = "rdserver.settings.host.window"
}
