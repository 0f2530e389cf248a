/*
 * Hosts a PetNicknameEditText in an Expo view and connects it to JavaScript events. Every IME
 * token change and text change goes through settle, which waits until no token is pending and no
 * composing span remains, then truncates the text, raises eventCount and sends a change event.
 * apply writes text from JavaScript only when its eventCount is current and no edit is running,
 * and applyingText keeps the resulting watcher callback from being reported. Losing focus, Done
 * and disabling all lead to finishEditing, which drops pending tokens and composing spans before a
 * final settle.
 */
package expo.modules.petnicknameinput

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

internal open class PetNicknameInputView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  val onPetInputChangeText by MapEventDispatcher()
  val onPetInputCompositionChange by MapEventDispatcher()
  val onPetInputEndEditing by MapEventDispatcher()
  val onPetInputFocus by MapEventDispatcher()

  override val shouldUseAndroidLayout = true

  val field = PetNicknameEditText(context)
  var onSubmitted: ((String) -> Unit)? = null

  private val pendingMutations = PetNicknameMutationState()
  private var applyingText = false
  private var composing = false
  private var eventCount = 0

  init {
    field.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    field.background = null
    field.setPadding(0, 0, 0, 0)
    field.includeFontPadding = false
    field.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
    field.inputType = InputType.TYPE_CLASS_TEXT
    field.isSingleLine = true
    field.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
    field.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    // Each token begin or end updates the pending set and retries settle, so the last end of an
    // edit triggers the report.
    field.mutation = { token, recording ->
      if (recording) pendingMutations.begin(token) else pendingMutations.end(token)
      settle()
    }
    field.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(value: Editable?) = settle()
    })
    field.setOnFocusChangeListener { _, focused ->
      if (focused) {
        onPetInputFocus(emptyMap())
      } else {
        finishEditing()
      }
    }
    field.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        // An unfocused field fires no focus change on clearFocus, so editing is finished here;
        // otherwise the focus listener finishes it.
        if (!field.hasFocus()) finishEditing()
        field.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(field.windowToken, 0)
        onSubmitted?.invoke(field.text.toString())
        true
      } else {
        false
      }
    }
    addView(field)
  }

  fun setEditable(value: Boolean) {
    if (!value) {
      if (!field.hasFocus()) finishEditing()
      field.clearFocus()
      (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(field.windowToken, 0)
    }
    field.isEnabled = value
  }

  // Ignores stale states and never overwrites text while the user is still editing.
  fun apply(state: PetNicknameInputState) {
    // For example, a state with eventCount 3 that arrives after the view has sent event 4 is
    // dropped as stale.
    if (state.eventCount < eventCount || pendingMutations.isPending || hasMarkedText()) return
    if (state.text == field.text.toString()) return

    // applyingText makes settle ignore the watcher callback from setText, and the updated
    // lastReportedText means the next settle sends no change event for this text.
    applyingText = true
    field.setText(state.text)
    field.setSelection(state.text.length)
    lastReportedText = state.text
    applyingText = false
  }

  private var lastReportedText = ""

  private fun hasMarkedText(): Boolean {
    val text = field.text ?: return false
    return BaseInputConnection.getComposingSpanStart(text) >= 0 || BaseInputConnection.getComposingSpanEnd(text) >= 0
  }

  private fun setComposing(value: Boolean) {
    if (composing == value) return
    composing = value
    onPetInputCompositionChange(mapOf("composing" to value, "eventCount" to eventCount))
  }

  // Truncates and reports the text only once no IME edit or composition is in progress.
  private fun settle() {
    if (applyingText) return
    if (pendingMutations.isPending || hasMarkedText()) {
      setComposing(true)
      return
    }

    val current = field.text.toString()
    if (current == lastReportedText) {
      setComposing(false)
      return
    }

    val limited = truncateCommitted(current)
    if (limited != current) {
      // Keeps the cursor position but inside the shorter text: a cursor at 12 in text cut to 10
      // characters moves to 10.
      val selection = field.selectionStart.coerceIn(0, limited.length)
      applyingText = true
      field.setText(limited)
      field.setSelection(selection)
      applyingText = false
    }

    if (limited != lastReportedText) {
      lastReportedText = limited
      // eventCount rises only when the reported text changes, which lets apply recognise stale
      // states.
      eventCount += 1
      onPetInputChangeText(mapOf("text" to limited, "eventCount" to eventCount))
    }
    setComposing(false)
  }

  protected open fun truncateCommitted(value: String): String = PetNicknameWidth.truncate(value)

  private fun finishEditing() {
    // Drops tokens whose end may never arrive and strips composing spans, so settle can report the
    // final text before the end-editing event.
    pendingMutations.cancelAll()
    field.text?.let { BaseInputConnection.removeComposingSpans(it) }
    settle()
    onPetInputEndEditing(mapOf("text" to field.text.toString(), "eventCount" to eventCount))
  }
}
