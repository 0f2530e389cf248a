/*
 * Returns the longest prefix of whole grapheme clusters that a fresh PetTextLengthBudget accepts,
 * so it counts graphemes, not columns.
 */
package expo.modules.petnicknameinput

import android.icu.text.BreakIterator
import java.util.Locale

object PetTextLength {
  fun truncate(text: String, limit: Int): String {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(text)
    var start = iterator.first()
    var end = iterator.next()
    val budget = PetTextLengthBudget(limit)

    while (end != BreakIterator.DONE) {
      // After the first rejection no later grapheme is tried, so the result stays a contiguous
      // prefix.
      if (!budget.accept(text.substring(start, end))) return text.substring(0, start)
      start = end
      end = iterator.next()
    }

    return text
  }
}
