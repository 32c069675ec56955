/*
 * Declares an extension point for checks that compare the timestamp set from an action request
 * with the current set for a client session, returning a TimestampUpgradeResult or null.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

interface BackendActionTimestampValidator {
  fun validate(session: ClientAppSession, actionId: String, requestSet: ActionTimestampSet, actualSet: ActionTimestampSet): TimestampUpgradeResult?

  companion object {
    val EP: ExtensionPointName<BackendActionTimestampValidator> = ExtensionPointName(decodeName(""))

    // Restores the obfuscated extension point name
    private fun decodeName(encoded: String): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        // The key repeats every seven characters; for example, index 8 uses the key for 8 % 7 = 1,
        // which is 37.
        val key = when (i % 7) {
          0 -> 119
          1 -> 37
          2 -> 72
          3 -> 62
          4 -> 97
          5 -> 77
          else -> 59
        }
        // Each char is XORed with 127 XOR key, so running the same step again gives back the
        // input.
        chars[i] = (chars[i].code xor (127 xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
