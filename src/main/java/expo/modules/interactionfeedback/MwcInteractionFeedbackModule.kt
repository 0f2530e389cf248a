/*
 * Plays a haptic tick on the current activity's view when JavaScript calls the async "tap"
 * function. The function body runs on the main queue because it reads and drives Android views.
 * When there is no activity, view, focus or haptics setting, it returns Unit without vibrating, so
 * callers never see an error.
 */
package expo.modules.interactionfeedback

import android.os.Build
import android.view.HapticFeedbackConstants

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Plays a short haptic feedback on the focused view (or the window's decor view) when asked to.
 */
class MwcInteractionFeedbackModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("MwcInteractionFeedback")

    AsyncFunction("tap") {
      val activity = appContext.currentActivity ?: return@AsyncFunction Unit
      // The focused view comes first, and the window's decor view is the fallback when nothing
      // holds focus.
      val view = activity.currentFocus ?: activity.window?.decorView ?: return@AsyncFunction Unit
      // Haptics are skipped for a hidden view, for a window without focus, or when the view has
      // haptic feedback turned off.
      if (!view.isShown || !view.hasWindowFocus() || !view.isHapticFeedbackEnabled) return@AsyncFunction Unit

      view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          HapticFeedbackConstants.TEXT_HANDLE_MOVE
        } else {
          HapticFeedbackConstants.VIRTUAL_KEY
        },
      )
      Unit
    }.runOnQueue(Queues.MAIN)
  }
}
