/*
 * Registers an Expo module that gives JavaScript a native pet nickname text input view and a
 * function to dismiss the keyboard. Each prop is written onto the view's wrapped field or passed
 * to a view method, and the view may emit the four declared events. The dismiss function clears
 * focus and asks the input method manager to hide the soft keyboard.
 */
package expo.modules.petnicknameinput

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.inputmethod.InputMethodManager

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class PetNicknameInputModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PetNicknameInput")

    // Scheduled on the main queue because it reads and clears view focus.
    AsyncFunction("dismissKeyboard") {
      // With no current activity the call resolves without doing anything.
      val activity = appContext.currentActivity ?: return@AsyncFunction
      val focusedView = activity.currentFocus
      // Without a focused view, fall back to the window's decor view token
      val windowToken = focusedView?.windowToken ?: activity.window?.decorView?.windowToken
      focusedView?.clearFocus()

      val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
      imm?.hideSoftInputFromWindow(windowToken, 0)
      // Explicit Unit keeps the hide call's result from becoming the function's return value.
      Unit
    }.runOnQueue(Queues.MAIN)

    View(PetNicknameInputView::class) {
      UseCSSProps()

      Events(
        "onPetInputChangeText",
        "onPetInputCompositionChange",
        "onPetInputEndEditing",
        "onPetInputFocus",
      )

      Prop("inputState") { view: PetNicknameInputView, inputState: PetNicknameInputState ->
        view.apply(inputState)
      }

      Prop("placeholder") { view: PetNicknameInputView, placeholder: String ->
        view.field.hint = placeholder
      }

      // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
      Prop("placeholderColor") { view: PetNicknameInputView, color: String ->
        view.field.setHintTextColor(Color.parseColor(color))
      }

      Prop("textColor") { view: PetNicknameInputView, color: String ->
        view.field.setTextColor(Color.parseColor(color))
      }

      // The TextView textSize setter treats the value as scaled pixels (sp).
      Prop("fontSize") { view: PetNicknameInputView, fontSize: Float ->
        view.field.textSize = fontSize
      }

      // Only "500" picks the medium family; any other weight, "700" included, gets regular
      // sans-serif.
      Prop("fontWeight") { view: PetNicknameInputView, fontWeight: String ->
        val family = if (fontWeight == "500") "sans-serif-medium" else "sans-serif"
        view.field.typeface = Typeface.create(family, Typeface.NORMAL)
      }

      // Unknown values fall back to left; for example "center" yields CENTER_HORIZONTAL |
      // CENTER_VERTICAL, so text is always vertically centred.
      Prop("textAlign") { view: PetNicknameInputView, textAlign: String ->
        view.field.gravity = (
          when (textAlign) {
            "right" -> Gravity.RIGHT
            "center" -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.LEFT
          }
          ) or Gravity.CENTER_VERTICAL
      }

      Prop("editable") { view: PetNicknameInputView, editable: Boolean ->
        view.setEditable(editable)
      }

      Prop("inputAccessibilityLabel") { view: PetNicknameInputView, label: String ->
        view.field.contentDescription = label
      }
    }
  }
}
