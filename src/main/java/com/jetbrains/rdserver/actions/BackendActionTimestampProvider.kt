/*
 * Declares an extension point for components that build an ActionTimestampSet, either from a live
 * DataContext or from an ActionTimestampSetModel received over the protocol.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

interface BackendActionTimestampProvider {
  companion object {
    val EP: ExtensionPointName<BackendActionTimestampProvider> = ExtensionPointName(decodeName(""))

    // Restores the obfuscated extension point name
    private fun decodeName(encoded: String): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        // The key repeats every seven characters; for example, index 9 uses the key for 9 % 7 = 2,
        // which is 49.
        val key = when (i % 7) {
          0 -> 51
          1 -> 63
          2 -> 49
          3 -> 126
          4 -> 24
          5 -> 61
          else -> 60
        }
        // Each char is XORed with 101 XOR key, so running the same step again gives back the
        // input.
        chars[i] = (chars[i].code xor (101 xor key)).toChar()
      }
      // Interning returns the shared canonical String instance.
      return String(chars).intern()
    }
  }

  fun createSet(dataContext: DataContext): ActionTimestampSet
  fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet
}
