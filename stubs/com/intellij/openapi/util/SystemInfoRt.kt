// Stand-in for the host's operating-system facts, read from the "os.name" property.
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField val OS_NAME: String = System.getProperty("os.name")
  private val lowerName = OS_NAME.lowercase()
  @JvmField val isWindows = lowerName.startsWith("windows")
  @JvmField val isMac = lowerName.startsWith("mac")
  @JvmField val isLinux = lowerName.startsWith("linux")
  @JvmField val isUnix = !isWindows
}

object SystemInfo {
  @JvmField val OS_NAME = SystemInfoRt.OS_NAME
  @JvmField val isWindows = SystemInfoRt.isWindows
  @JvmField val isMac = SystemInfoRt.isMac
  @JvmField val isLinux = SystemInfoRt.isLinux
}
