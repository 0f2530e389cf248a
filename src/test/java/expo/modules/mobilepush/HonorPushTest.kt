/*
 * Runs MobilePush against HonorPushRuntime on a device whose maker is set to HONOR; push is
 * stopped before each test and the maker state is reset after. All calls go through PushJs, which
 * loops the main looper until each promise settles.
 */
package expo.modules.mobilepush

import android.os.Looper
import com.lanrilia.app.TestApp
import expo.modules.mobilepush.PushJs.js
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getStaticField

@RunWith(RobolectricTestRunner::class)
class HonorPushTest {
  @Before
  fun honor() = PushJs.launch("HONOR")

  @After
  fun restore() = PushJs.finish()

  @Test
  fun startTokenStopOnHonor() {
    assertNull(js("start", true).code)
    val token = js("getToken").value as String
    // stop(false) clears the reported token, but a following start(true) brings the same token
    // back.
    assertEquals(listOf(null, null), listOf(js("stop", false).code, js("getToken").value))
    assertNull(js("start", true).code)
    assertEquals(token, js("getToken").value)
    // After stop(true), the next start hands out a different token.
    assertNull(js("stop", true).code)
    js("start", true)
    assertNotEquals(token, js("getToken").value)
  }

  @Test
  fun honorGatesEventsAndTokenChange() {
    PushJs.startThroughGates()
    // The activity's intent carries a schema 1 open; it must reach the listener as the first
    // event, ahead of the token change.
    TestApp.host.appContext.currentActivity!!.intent = PushJs.open("n-1", "1")
    val seen = PushJs.listen()
    Robolectric.setupService(HonorPushMessageService::class.java).onNewToken("next")
    PushJs.until { seen.size == 2 }
    assertEquals(listOf(PushJs.event("OPEN", "n-1", "1"), mapOf("kind" to "TOKEN", "token" to js("getToken").value)), seen)
  }

  @Test
  fun tokenAskedWhileStartTurnsOnTheNotificationCenterKeepsTheStart() {
    // Reads the runtime's state by reflection to learn when start has received its token.
    val state = getStaticField<HonorPushState>(HonorPushRuntime.javaClass, "state")
    val start = TestApp.host.call("MobilePush", "start", true)
    // Start has its token and now waits on its second SDK call.
    while (state.token == null) shadowOf(Looper.getMainLooper()).runOneTask()
    // getToken is asked while start is midway. Start must still succeed, and both calls must
    // report the same token.
    val token = TestApp.host.call("MobilePush", "getToken")
    assertNull(PushJs.settle(start).code)
    assertNotNull(PushJs.settle(token).value)
    assertEquals(token.value, js("getToken").value)
  }
}
