/*
 * Returns the longest prefix of whole grapheme clusters that fits both the column limit and 4096
 * UTF-8 bytes.
 */
package expo.modules.petnicknameinput

import android.icu.text.BreakIterator
import java.util.Locale
import kotlin.text.Charsets

object PetNicknameWidth {
  fun truncate(text: String, limit: Int = 12): String {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(text)
    var start = iterator.first()
    var end = iterator.next()
    var displayWidth = 0
    var utf8Bytes = 0

    while (end != BreakIterator.DONE) {
      val grapheme = text.substring(start, end)
      // Printable ASCII counts as one column, everything else as two.
      val graphemeWidth = if (grapheme.isHalfWidth()) 1 else 2
      val graphemeBytes = grapheme.toByteArray(Charsets.UTF_8).size

      // Stops before the first grapheme that would overflow either budget. With limit 12, six
      // two-column graphemes fit and a seventh is dropped.
      if (displayWidth + graphemeWidth > limit || utf8Bytes + graphemeBytes > 4096) {
        return text.substring(0, start)
      }

      displayWidth += graphemeWidth
      utf8Bytes += graphemeBytes
      start = end
      end = iterator.next()
    }

    return text
  }
}

/**
 * Only a one-char grapheme counts as half width, so an ASCII letter with a combining mark takes
 * two columns.
 */
private fun String.isHalfWidth(): Boolean = length == 1 && this[0].code in 0x20..0x7E
