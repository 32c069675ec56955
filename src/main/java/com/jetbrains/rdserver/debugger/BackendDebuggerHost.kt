package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

object BackendDebuggerHost {
  /** Whether the client sees the debugger as a mirrored window (registry key "rdserver.debugger.lux"). */
  fun useLuxDebugger(appSession: ClientAppSession): Boolean = appSession.isController && Registry.`is`("rdserver.debugger.lux")
}
