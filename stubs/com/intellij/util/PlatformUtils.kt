// Stand-in for the host's product checks, from the "idea.platform.prefix" property.
package com.intellij.util

object PlatformUtils {
  private val prefix get() = System.getProperty("idea.platform.prefix", "")

  @JvmStatic fun isCLion() = prefix == "CLion"
  @JvmStatic fun isAppCode() = prefix == "AppCode"
}
