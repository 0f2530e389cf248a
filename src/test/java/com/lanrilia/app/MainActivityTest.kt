/*
 * Checks under Robolectric that launching MainActivity starts the React host on the main component
 * with all seven app modules. It also checks that configuration changes are forwarded to Expo
 * lifecycle listeners, and that back press behaves differently depending on SDK level. Each test
 * launches a fresh activity through TestApp. The Android 11 test rewrites Build.VERSION.SDK_INT,
 * which the @After hook puts back.
 */
package com.lanrilia.app

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Captured when the test instance is built, before any test changes it, so restore() can reset
   * the static field for the tests that follow.
   */
  private val sdk = Build.VERSION.SDK_INT

  @After
  fun restore() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  @Test
  fun startsTheMainComponentWithTheAppsModules() {
    val seen = mutableListOf<Configuration?>()
    // Registered before launch, so the listener is already in place when the application forwards
    // onConfigurationChanged; seen records every config it receives.
    ApplicationLifecycleDispatcher.listeners += { _, config -> seen += config }
    val activity = TestApp.launch().get()
    val host = TestApp.host
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(activity, SplashScreenManager.activity)
    assertEquals("main", host.mainComponentName)
    assertSame(activity, host.appContext.currentActivity)
    // Compared as sets because only which modules are registered matters, not their order.
    assertEquals(
      setOf("ChatCallAudio", "ChatPhotoEditor", "MwcInteractionFeedback", "MobilePush", "MwcNativeAuth", "PetLimitedTextInput", "PetNicknameInput"),
      host.moduleNames.toSet(),
    )
    val config = Configuration(activity.resources.configuration)
    TestApp.app.onConfigurationChanged(config)
    // Exactly one listener call is expected, carrying the same config object, so the application
    // must forward it once and unchanged.
    assertEquals(listOf(config), seen)
  }

  @Test
  fun backPressFinishesFromAndroid12On() {
    // No SDK override here: the runner's default SDK level applies, which this test takes to be
    // Android 12 or later.
    val activity = TestApp.launch().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backPressMovesTheTaskBackOnAndroid11AndBelow() {
    // Forcing SDK_INT to R takes the older branch, where back press moves the task to the back
    // instead of finishing the activity.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val activity = TestApp.launch().get()
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }
}
