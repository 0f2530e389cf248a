/*
 * Gives tests a single way into the running app. app and host re-read the current application and
 * its React host on every access. launch builds and shows MainActivity, and call invokes a module
 * function and then drains the main looper, so work the module posted there has already run when
 * the returned JsPromise is read.
 */
package com.lanrilia.app

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.test.platform.app.InstrumentationRegistry
import com.facebook.react.ReactHost
import expo.modules.kotlin.JsPromise
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as a launch does and plays the JS side through the host stand-in. */
object TestApp {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  val host: ReactHost get() = app.reactHost

  /** Launches MainActivity as a phone shows it: in touch mode, its window focused. */
  fun launch(): ActivityController<MainActivity> {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    // The idle() after setup runs whatever the activity posted to the main looper while starting,
    // so callers see a started host.
    return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).also { idle() }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Calls a module function from the JS side and lets the main queue run. */
  fun call(module: String, function: String, vararg args: Any?): JsPromise = host.call(module, function, *args).also { idle() }
}
