// Stand-in for the host's agreement version.
package com.intellij.ide.gdpr

data class Version(val major: Int, val minor: Int) {
  override fun toString() = "$major.$minor"
}
