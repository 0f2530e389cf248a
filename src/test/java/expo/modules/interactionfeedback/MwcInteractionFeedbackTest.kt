/*
 * Checks that tap plays TEXT_HANDLE_MOVE haptic feedback on the activity's focused view, or on the
 * window's decor view when nothing has focus. It also checks that the call still settles after the
 * activity is destroyed.
 */
package expo.modules.interactionfeedback

import android.view.HapticFeedbackConstants
import com.lanrilia.app.TestApp
import com.lanrilia.app.TestApp.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MwcInteractionFeedbackTest {
  @Test
  fun tapPlaysOnTheFocusedViewOrTheDecorView() {
    val controller = TestApp.launch()
    val decor = controller.get().window.decorView
    assertTrue(call("MwcInteractionFeedback", "tap").settled)
    assertEquals(HapticFeedbackConstants.TEXT_HANDLE_MOVE, shadowOf(decor).lastHapticFeedbackPerformed())
    // A PetNicknameInput view supplies a focusable field. Focus is also set on the activity's
    // shadow so that currentFocus returns the field.
    val field = (TestApp.host.createView("PetNicknameInput").view as expo.modules.petnicknameinput.PetNicknameInputView).field
    field.requestFocus()
    shadowOf(controller.get()).setCurrentFocus(field)
    call("MwcInteractionFeedback", "tap")
    assertEquals(HapticFeedbackConstants.TEXT_HANDLE_MOVE, shadowOf(field).lastHapticFeedbackPerformed())
    controller.pause().stop().destroy()
    // With the activity destroyed, tap still settles instead of being left pending.
    assertTrue(call("MwcInteractionFeedback", "tap").settled)
  }
}
