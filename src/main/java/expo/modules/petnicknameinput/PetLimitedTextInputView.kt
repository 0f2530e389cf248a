/*
 * Extends the nickname input with a character cap, a multiline mode and text alignment, and sends
 * submitted text as an onPetInputSubmitEditing event. Committed text is cut by
 * PetTextLength.truncate to maxCharacters instead of the base class's width rule. Changing either
 * the multiline or the alignment setting recomputes the field's gravity from both settings.
 */
package expo.modules.petnicknameinput

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher

internal class PetLimitedTextInputView(
  context: Context,
  appContext: AppContext
) : PetNicknameInputView(context, appContext) {
  var maxCharacters = 30
  val onPetInputSubmitEditing by MapEventDispatcher()

  private var multiline = true
  private var horizontalGravity = Gravity.LEFT

  init {
    // Starts in multiline mode, replacing the single-line setup the base class gives the field.
    setMultiline(true)
    onSubmitted = { text ->
      onPetInputSubmitEditing(mapOf("text" to text))
    }
  }

  override fun truncateCommitted(value: String): String {
    return PetTextLength.truncate(value, maxCharacters)
  }

  fun setMultiline(value: Boolean) {
    multiline = value
    field.isSingleLine = !value
    field.inputType = InputType.TYPE_CLASS_TEXT or if (value) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
    // In multiline mode the IME is asked for no action instead of Done, and the base class submits
    // and hides the keyboard only on IME_ACTION_DONE.
    field.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or if (value) EditorInfo.IME_ACTION_NONE else EditorInfo.IME_ACTION_DONE
    updateGravity()
  }

  fun setTextAlign(value: String) {
    horizontalGravity = when (value) {
      "center" -> Gravity.CENTER_HORIZONTAL
      "right" -> Gravity.RIGHT
      else -> Gravity.LEFT
    }
    updateGravity()
  }

  // Multiline text sticks to the top, single-line text is centered vertically.
  private fun updateGravity() {
    field.gravity = horizontalGravity or if (multiline) Gravity.TOP else Gravity.CENTER_VERTICAL
  }
}
