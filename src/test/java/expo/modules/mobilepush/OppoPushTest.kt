/*
 * Puts the OPPO push path through the shared OEM push checks. The token is HeytapPushManager's
 * stored register id. Each message is started through both message services, so two receipts come
 * back.
 */
package expo.modules.mobilepush

import android.content.Intent
import com.heytap.msp.push.HeytapPushManager
import com.lanrilia.app.TestApp
import org.robolectric.Robolectric

class OppoPushTest : OemPushTest("OPPO", OppoPushMessageService::class.java, announces = false) {
  override fun token() = HeytapPushManager.getRegisterID()
  override fun fail(on: Boolean) { HeytapPushManager.testFailure = on }
  override fun deliver(values: Map<String, String>): List<String> {
    val data = Intent().putExtra("dataExtra", json(values))
    Robolectric.buildService(OppoPushMessageService::class.java, data).create().startCommand(0, 1)
    Robolectric.buildService(OppoCompatPushMessageService::class.java, data).create().startCommand(0, 1)
    TestApp.idle()
    return listOf("RECEIVED", "RECEIVED")
  }
}
