package com.jetbrains.rdserver.portProcess

data class IntValue(
  val value: Int
) : IntValueHolder {

  companion object {
    private val encodedText = decode(68, intArrayOf(100, 18, 4, 62, 113, 12, 115))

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
