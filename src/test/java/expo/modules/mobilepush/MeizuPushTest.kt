/*
 * Plugs the Meizu push SDK into OemPushTest. Its token is the SDK's push id, failure is switched
 * by a static flag, and messages arrive as MESSAGE broadcasts.
 */
package expo.modules.mobilepush

import android.content.Intent
import com.meizu.cloud.pushsdk.MzPushMessageReceiver.MESSAGE
import com.meizu.cloud.pushsdk.MzPushMessageReceiver.REGISTER_FEEDBACK
import com.meizu.cloud.pushsdk.PushManager
import org.junit.Assert.assertEquals
import org.junit.Test

class MeizuPushTest : OemPushTest("Meizu", MeizuPushReceiver::class.java) {
  override fun token() = PushManager.getPushId(ctx)
  override fun fail(on: Boolean) { PushManager.testFailure = on }
  override fun deliver(values: Map<String, String>): List<String> {
    // Clicked self-defined content is an open. Unclicked content and the plain message extra are
    // received events, in the order of the returned kinds.
    send(Intent(MESSAGE).putExtra("selfDefineContentString", json(values)).putExtra("clicked", true))
    send(Intent(MESSAGE).putExtra("selfDefineContentString", json(values)))
    send(Intent(MESSAGE).putExtra("message", json(values)))
    return listOf("OPEN", "RECEIVED", "RECEIVED")
  }

  @Test fun onlyStatusesForThisAppIdCount() {
    js("start", true)
    listen()
    // Two registration feedbacks arrive with different app ids, but only one TOKEN event is
    // expected, so feedback for the other app id is ignored.
    for (appId in listOf("10009009", "10005005")) send(Intent(REGISTER_FEEDBACK).putExtra("appId", appId).putExtra("code", "200").putExtra("pushId", "x"))
    assertEquals(listOf(mapOf("kind" to "TOKEN", "token" to token())), events)
  }
}
