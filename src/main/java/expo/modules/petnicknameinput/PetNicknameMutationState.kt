/*
 * Tracks open IME edit tokens; isPending stays true while any token has begun and has not yet been
 * ended or cancelled.
 */
package expo.modules.petnicknameinput

internal class PetNicknameMutationState {
  private val tokens = mutableSetOf<Any>()

  val isPending: Boolean get() = tokens.isNotEmpty()

  fun begin(token: Any) {
    tokens.add(token)
  }

  fun end(token: Any) {
    tokens.remove(token)
  }

  fun cancelAll() {
    tokens.clear()
  }
}
