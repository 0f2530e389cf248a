// Stand-in for Expo's application lifecycle dispatcher (host program): hands the application's
// lifecycle on to the listeners that packages register; this app's packages register none.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  val listeners = mutableListOf<(Application, Configuration?) -> Unit>()

  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners.forEach { it(application, null) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it(application, newConfig) }
}
