// Stand-in for Expo's splash screen (host program): registered on an activity before its content
// is created; it remembers that activity.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  /**
   * Only stores the activity; Expo's manager also installs the splash screen on it.
   */
  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
