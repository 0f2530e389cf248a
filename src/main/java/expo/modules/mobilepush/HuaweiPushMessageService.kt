/*
 * Relays Huawei push SDK callbacks: token arrivals and token errors settle the pending
 * HuaweiPushAdapter request, and new tokens and incoming data messages are also passed to
 * OemPushRuntime.
 */
package expo.modules.mobilepush

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HuaweiPushMessageService : HmsMessageService() {
  override fun onNewToken(token: String?) {
    HuaweiPushAdapter.settle(token, !token.isNullOrEmpty())
    OemPushRuntime.tokenChanged(this, "HUAWEI", token)
  }

  override fun onTokenError(error: Exception?) {
    HuaweiPushAdapter.settle(null, false)
  }

  override fun onMessageReceived(message: RemoteMessage?) {
    OemPushRuntime.received(
      "HUAWEI",
      OemPushRuntime.payload(message?.data),
      false
    )
  }
}
