/*
 * An EditText whose input connection reports each IME edit to the mutation callback as a begin/end
 * pair sharing one fresh token object. Single edits such as commitText are wrapped so that the end
 * call runs even if the edit throws. Batch edits open a token in beginBatchEdit and close the
 * newest one in endBatchEdit, in stack order. Closing the connection ends every batch token still
 * open, so a listener tracking tokens is not left pending.
 */
package expo.modules.petnicknameinput

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.CorrectionInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.TextAttribute
import android.widget.EditText

internal class PetNicknameEditText(context: Context) : EditText(context) {
  // Called with a token and true when an IME edit starts, and with the same token and false when it ends.
  var mutation: ((Any, Boolean) -> Unit)? = null

  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    // Without a base connection there is no IME input, so nothing is wrapped.
    val baseConnection = super.onCreateInputConnection(outAttrs) ?: return null
    // The false argument makes the wrapper immutable, so its target connection cannot be replaced
    // later.
    return object : InputConnectionWrapper(baseConnection, false) {
      private val batchTokens = mutableListOf<Any>()

      override fun beginBatchEdit(): Boolean {
        val token = Any()
        // Begin is reported before the base call; if the base refuses the batch, the token is
        // ended at once because no endBatchEdit will match it.
        mutation?.invoke(token, true)
        val value = super.beginBatchEdit()
        if (value) {
          batchTokens.add(token)
        } else {
          mutation?.invoke(token, false)
        }
        return value
      }

      override fun endBatchEdit(): Boolean {
        val value = super.endBatchEdit()
        // An endBatchEdit with no open token reports nothing; otherwise the newest token ends
        // first, so tokens [A, B] end as B, then A.
        if (batchTokens.isNotEmpty()) {
          mutation?.invoke(batchTokens.removeAt(batchTokens.lastIndex), false)
        }
        return value
      }

      override fun closeConnection() {
        super.closeConnection()
        batchTokens.forEach { token -> mutation?.invoke(token, false) }
        batchTokens.clear()
      }

      /**
       * Gives each single edit its own token, begun before and ended after the base call, so
       * settling waits until the edit is applied.
       */
      private inline fun mutate(action: () -> Boolean): Boolean {
        val token = Any()
        mutation?.invoke(token, true)
        try {
          return action()
        } finally {
          mutation?.invoke(token, false)
        }
      }

      override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        return mutate { super.setComposingText(text, newCursorPosition) }
      }

      override fun setComposingRegion(start: Int, end: Int): Boolean {
        return mutate { super.setComposingRegion(start, end) }
      }

      override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        return mutate { super.commitText(text, newCursorPosition) }
      }

      override fun finishComposingText(): Boolean {
        return mutate { super.finishComposingText() }
      }

      override fun commitCompletion(value: CompletionInfo?): Boolean {
        return mutate { super.commitCompletion(value) }
      }

      override fun commitCorrection(value: CorrectionInfo?): Boolean {
        return mutate { super.commitCorrection(value) }
      }

      override fun setComposingText(text: CharSequence, newCursorPosition: Int, attributes: TextAttribute?): Boolean {
        return mutate { super.setComposingText(text, newCursorPosition, attributes) }
      }

      override fun setComposingRegion(start: Int, end: Int, attributes: TextAttribute?): Boolean {
        return mutate { super.setComposingRegion(start, end, attributes) }
      }

      override fun commitText(text: CharSequence, newCursorPosition: Int, attributes: TextAttribute?): Boolean {
        return mutate { super.commitText(text, newCursorPosition, attributes) }
      }

      override fun replaceText(
        start: Int,
        end: Int,
        text: CharSequence,
        newCursorPosition: Int,
        attributes: TextAttribute?
      ): Boolean {
        return mutate { super.replaceText(start, end, text, newCursorPosition, attributes) }
      }
    }
  }
}
