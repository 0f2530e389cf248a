/*
 * Puts the vivo push path through the shared OEM push checks. Messages arrive as RECEIVE
 * broadcasts, and the clicked extra turns one into an OPEN.
 */
package expo.modules.mobilepush

import android.content.Intent
import com.lanrilia.app.TestApp
import com.vivo.push.PushClient
import com.vivo.push.listener.IPushQueryActionListener

class VivoPushTest : OemPushTest("vivo", VivoPushReceiver::class.java) {
  override fun token(): String? {
    var id: String? = null
    PushClient.getInstance(ctx).getRegId(object : IPushQueryActionListener {
      override fun onSuccess(regId: String?) { id = regId }
      override fun onFail(error: Int?) {}
    })
    // The register id comes back through the listener, so the looper is idled before id is read;
    // onFail leaves it null.
    TestApp.idle()
    return id
  }
  override fun fail(on: Boolean) { PushClient.testFailure = on }
  override fun deliver(values: Map<String, String>): List<String> {
    send(Intent("com.vivo.pushclient.action.RECEIVE").putExtra("params", bundle(values)).putExtra("clicked", true))
    send(Intent("com.vivo.pushclient.action.RECEIVE").putExtra("params", bundle(values)))
    return listOf("OPEN", "RECEIVED")
  }
}
