/*
 * Data class holding one Int as a ReadableIntValueHolder; its toString puts a fixed
 * companion-level text before the number.
 */
package com.jetbrains.rdserver.portProcess

data class IntValueImpl(override val value: Int) : ReadableIntValueHolder {

  companion object {
    /**
     * Computed once when the companion loads and shared by every instance's toString.
     */
    private val encodedText = decode(95, intArrayOf(13, 62, 60, 108, 108, 9, 38))

    // XORs each char with the seed combined with a repeating key.
    private fun decode(seed: Int, keys: IntArray): String {
      val chars = "".toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (seed xor keys[i % keys.size])).toChar()
      }

      return String(chars)
    }
  }

  override fun toString(): String = encodedText + value.toString()
}
