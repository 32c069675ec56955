// Stand-in for the host's icon provider.
package com.intellij.openapi.util

interface Iconable {
  fun getIcon(flags: Int): javax.swing.Icon?
}
