/*
 * Runs MobilePush on a device whose maker is set to HUAWEI, using the shared PushJs helpers. It
 * checks the token lifecycle and which pushed messages become JS events.
 */
package expo.modules.mobilepush

import com.huawei.hms.push.RemoteMessage
import expo.modules.mobilepush.PushJs.js
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HuaweiPushTest {
  @Before
  fun huawei() = PushJs.launch("HUAWEI")

  @After
  fun restore() = PushJs.finish()

  @Test
  fun startTokenStopOnHuawei() {
    assertNull(js("start", true).code)
    val token = js("getToken").value as String
    assertEquals(token, js("getToken").value)
    // stop(true) clears the token, and the next start hands out a different one.
    assertEquals(listOf(null, null), listOf(js("stop", true).code, js("getToken").value))
    assertNull(js("start", true).code)
    assertNotEquals(token, js("getToken").value)
  }

  @Test
  fun huaweiGatesMessagesAndTokenChange() {
    val service = Robolectric.setupService(HuaweiPushMessageService::class.java)
    // Builds a schema 2 message for binding B; extra is spliced into the JSON object as more
    // fields.
    fun message(id: String, extra: String = "") =
      service.onMessageReceived(RemoteMessage("""{"schemaVersion":"2","bindingId":"${PushJs.B}","deliveryId":"$id"$extra}"""))
    val seen = PushJs.listen()
    // m-0 arrives before start, so it must not become an event.
    message("m-0")
    PushJs.startThroughGates()
    message("m-1")
    // m-2 has an extra field x and the next message is not JSON; both are dropped, so only m-1 and
    // the token change reach JS.
    message("m-2", ""","x":"1"""")
    service.onMessageReceived(RemoteMessage("not json"))
    service.onNewToken("next")
    PushJs.until { seen.size == 2 }
    assertEquals(listOf(PushJs.event("RECEIVED", "m-1"), mapOf("kind" to "TOKEN", "token" to js("getToken").value)), seen)
  }
}
