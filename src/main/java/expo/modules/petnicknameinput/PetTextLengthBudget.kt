/*
 * Accepts graphemes in order until the count limit or 4096 UTF-8 bytes would be exceeded. A
 * negative limit accepts none.
 */
package expo.modules.petnicknameinput

import kotlin.text.Charsets

class PetTextLengthBudget(private val limit: Int) {
  private var count = 0
  private var usedBytes = 0

  fun accept(grapheme: String): Boolean {
    val byteLength = grapheme.toByteArray(Charsets.UTF_8).size
    if (count >= limit.coerceAtLeast(0) || usedBytes + byteLength > 4096) return false
    count += 1
    usedBytes += byteLength
    return true
  }
}
