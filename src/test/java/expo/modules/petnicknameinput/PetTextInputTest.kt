/*
 * Drives the PetNicknameInput and PetLimitedTextInput views through the test host. Props are set
 * as JS would set them, text enters through the field's InputConnection, and each view's reported
 * events are read back from its JsView. A fresh activity is launched before each test because
 * createView needs a running root view.
 */
package expo.modules.petnicknameinput

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.lanrilia.app.TestApp
import com.lanrilia.app.TestApp.call
import expo.modules.kotlin.JsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PetTextInputTest {
  private lateinit var activity: com.lanrilia.app.MainActivity

  @Before
  fun launch() {
    activity = TestApp.launch().get()
  }

  /**
   * Both modules' views are read through PetNicknameInputView, so the cast fails for a view of any
   * other class.
   */
  private val JsView.field get() = (view as PetNicknameInputView).field
  private fun JsView.names() = events.map { it.first }
  private fun JsView.last(name: String) = events.last { it.first == name }.second

  @Test
  fun dismissKeyboardClearsFocusAndHidesTheSoftInput() {
    val field = TestApp.host.createView("PetNicknameInput").field
    val imm = TestApp.app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    field.requestFocus()
    shadowOf(activity).setCurrentFocus(field)
    // Shows the soft input first so the later check proves that dismissKeyboard hid it.
    imm.showSoftInput(field, 0)
    call("PetNicknameInput", "dismissKeyboard")
    assertFalse(field.hasFocus())
    assertFalse(shadowOf(imm).isSoftInputVisible)
  }

  @Test
  fun nicknameReportsCommittedTextWithinTwelveColumns() {
    val input = TestApp.host.createView("PetNicknameInput")
    input.setProp("placeholder", "Name")
    input.setProp("fontSize", 16)
    input.setProp("editable", true)
    input.setProp("inputState", mapOf("eventCount" to 0, "text" to "Mimi"))
    assertEquals("Mimi", input.field.text.toString())
    input.field.requestFocus()
    assertEquals(listOf("onPetInputFocus"), input.names())
    val connection = input.field.onCreateInputConnection(EditorInfo())!!
    // Composing text reports a composition change without a text change, leaving eventCount at 0.
    connection.setComposingText("xiao", 1)
    assertEquals(mapOf("composing" to true, "eventCount" to 0), input.last("onPetInputCompositionChange"))
    assertFalse("onPetInputChangeText" in input.names())
    // The limit is twelve columns, counting each of these characters as two. Mimi takes 4 and four
    // of the five characters take 8; the fifth would reach 14, so it is dropped.
    connection.commitText("小猫咪咪咪", 1)
    assertEquals(mapOf("text" to "Mimi小猫咪咪", "eventCount" to 1), input.last("onPetInputChangeText"))
    assertEquals(mapOf("composing" to false, "eventCount" to 1), input.last("onPetInputCompositionChange"))
    // An inputState whose eventCount is behind the view's (0 < 1) is ignored; one that has caught
    // up (1) replaces the text.
    input.setProp("inputState", mapOf("eventCount" to 0, "text" to "stale"))
    assertEquals("Mimi小猫咪咪", input.field.text.toString())
    input.setProp("inputState", mapOf("eventCount" to 1, "text" to "Momo"))
    assertEquals("Momo", input.field.text.toString())
    input.field.clearFocus()
    // Setting text from a prop does not raise eventCount, which stays 1.
    assertEquals(mapOf("text" to "Momo", "eventCount" to 1), input.last("onPetInputEndEditing"))
  }

  @Test
  fun limitedInputKeepsMaxCharactersAndSubmits() {
    val input = TestApp.host.createView("PetLimitedTextInput")
    input.setProp("maxCharacters", 3)
    assertTrue(input.field.inputType and EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE != 0)
    input.setProp("multiline", false)
    input.field.requestFocus()
    // maxCharacters counts 👍🏽 as one character though it is four UTF-16 units, so of a, 👍🏽, b, c
    // and d the first three stay.
    input.field.onCreateInputConnection(EditorInfo())!!.commitText("a👍🏽bcd", 1)
    assertEquals(mapOf("text" to "a👍🏽b", "eventCount" to 1), input.last("onPetInputChangeText"))
    input.field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    assertEquals(mapOf("text" to "a👍🏽b"), input.last("onPetInputSubmitEditing"))
    assertFalse(input.field.hasFocus())
  }
}
