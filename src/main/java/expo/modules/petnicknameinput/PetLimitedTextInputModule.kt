/*
 * Registers a native text-input view with Expo under the name "PetLimitedTextInput", declares the
 * events it may emit, and routes each JavaScript prop either to the view's own setters or straight
 * onto its inner field. Input state goes through the view's apply method.
 */
package expo.modules.petnicknameinput

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class PetLimitedTextInputModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PetLimitedTextInput")

    View(PetLimitedTextInputView::class) {
      UseCSSProps()

      Events(
          "onPetInputChangeText",
          "onPetInputCompositionChange",
          "onPetInputEndEditing",
          "onPetInputFocus",
          "onPetInputSubmitEditing",
      )

      Prop("inputState") { view: PetLimitedTextInputView, value: PetNicknameInputState ->
        view.apply(value)
      }

      // Negative limits are clamped, so -5 becomes 0.
      Prop("maxCharacters") { view: PetLimitedTextInputView, max: Int ->
        view.maxCharacters = max.coerceAtLeast(0)
      }

      Prop("multiline") { view: PetLimitedTextInputView, value: Boolean ->
        view.setMultiline(value)
      }

      Prop("placeholder") { view: PetLimitedTextInputView, placeholder: String ->
        view.field.setHint(placeholder)
      }

      // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and named colors, and throws on
      // anything else.
      Prop("placeholderColor") { view: PetLimitedTextInputView, color: String ->
        view.field.setHintTextColor(Color.parseColor(color))
      }

      Prop("textColor") { view: PetLimitedTextInputView, color: String ->
        view.field.setTextColor(Color.parseColor(color))
      }

      // Size is in scaled pixels, so it follows the device's font-scale setting.
      Prop("fontSize") { view: PetLimitedTextInputView, size: Float ->
        view.field.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
      }

      // Only the exact string "500" selects the medium family; any other weight, such as "700" or
      // "bold", falls back to regular sans-serif.
      Prop("fontWeight") { view: PetLimitedTextInputView, weight: String ->
        view.field.typeface = Typeface.create(
            if (weight == "500") "sans-serif-medium" else "sans-serif",
            Typeface.NORMAL,
        )
      }

      Prop("textAlign") { view: PetLimitedTextInputView, align: String ->
        view.setTextAlign(align)
      }

      Prop("editable") { view: PetLimitedTextInputView, value: Boolean ->
        view.setEditable(value)
      }

      Prop("inputAccessibilityLabel") { view: PetLimitedTextInputView, label: String ->
        view.field.contentDescription = label
      }
    }
  }
}
