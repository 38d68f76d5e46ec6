/*
 * Encodes and decodes standard Base64 using the plus and slash alphabet with '=' padding. encode
 * takes the input three bytes at a time and emits four characters per group, padding for missing
 * bytes. decode strips whitespace and reads four-character groups, writing one to three bytes per
 * group depending on padding, then trims its buffer to the bytes written.
 */
package com.selvevo.borrow.crypto

import java.io.IOException

object B64 {
  private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

  /**
   * The capacity is the exact output length. For example, the two bytes 0x4D 0x61 give (2+2)/3*4 =
   * 4 characters, "TWE=", with the absent third byte padded as '='.
   */
  fun encode(data: ByteArray): String = buildString((data.size + 2) / 3 * 4) {
    var index = 0
    while (index < data.size) {
      val first = data[index].toInt() and 0xff
      val second = if (index + 1 < data.size) data[index + 1].toInt() and 0xff else 0
      val third = if (index + 2 < data.size) data[index + 2].toInt() and 0xff else 0
      append(ALPHABET[first shr 2])
      append(ALPHABET[((first and 0x03) shl 4) or (second shr 4)])
      append(if (index + 1 < data.size) ALPHABET[((second and 0x0f) shl 2) or (third shr 6)] else '=')
      append(if (index + 2 < data.size) ALPHABET[third and 0x3f] else '=')
      index += 3
    }
  }

  @Throws(IOException::class)
  fun decode(text: String): ByteArray {
    val clean = text.filterNot { it.isWhitespace() }
    // The buffer is sized for full groups, and copyOf at the end drops the slots that padding left
    // unused.
    val output = ByteArray(clean.length / 4 * 3)
    var outputIndex = 0
    var cursor = 0
    val chars = IntArray(4)
    while (cursor < clean.length) {
      var valid = 0
      for (offset in 0 until 4) {
        val char = clean.getOrNull(cursor + offset) ?: break
        if (char == '=') {
          chars[offset] = -1
        } else {
          val value = ALPHABET.indexOf(char)
          require(value >= 0) { "非法 base64 字符: $char" }
          chars[offset] = value
          valid += 1
        }
      }
      // A group made only of '=' characters ends decoding.
      if (valid == 0) break
      output[outputIndex++] = ((chars[0] shl 2) or (chars[1] shr 4)).toByte()
      if (chars[2] >= 0) output[outputIndex++] = (((chars[1] and 0x0f) shl 4) or (chars[2] shr 2)).toByte()
      if (chars[3] >= 0) output[outputIndex++] = (((chars[2] and 0x03) shl 6) or chars[3]).toByte()
      cursor += 4
    }
    return output.copyOf(outputIndex)
  }
}
