/*
 * Receives Meizu SDK broadcasts. Register and unregister statuses are checked against the pending
 * request's app id and then handed to MeizuPushAdapter. Notifications and pass-through messages
 * are turned into payloads and forwarded to OemPushRuntime.
 */
package expo.modules.mobilepush

import android.content.Context
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus

class MeizuPushReceiver : MzPushMessageReceiver() {
  override fun onRegisterStatus(context: Context, status: RegisterStatus?) {
    if (MeizuPushAdapter.acceptsAppId(status?.appId)) {
      // Success needs the status code "200"; a null status gives a null token and failure.
      MeizuPushAdapter.registration(
        status?.pushId,
        status?.code == "200"
      )
      // Only a successful registration is reported to the runtime as a token change.
      if (status != null && status.code == "200") {
        OemPushRuntime.tokenChanged(context, "MEIZU", status.pushId)
      }
    }
  }

  override fun onUnRegisterStatus(context: Context, status: UnRegisterStatus?) {
    if (MeizuPushAdapter.acceptsAppId(status?.appId)) {
      // The code must be "200" and the SDK must also flag the unregistration as successful.
      val success =
        status != null && status.code == "200" &&
        status.isUnRegisterSuccess
      MeizuPushAdapter.unregistration(success)
    }
  }

  override fun onNotificationClicked(context: Context, message: MzPushMessage?) {
    // Clicks pass true as the last argument, while arrivals and pass-through messages pass false.
    OemPushRuntime.received(
      "MEIZU",
      OemPushRuntime.payload(message?.selfDefineContentString),
      true
    )
  }

  override fun onNotificationArrived(context: Context, message: MzPushMessage?) {
    OemPushRuntime.received(
      "MEIZU",
      OemPushRuntime.payload(message?.selfDefineContentString),
      false
    )
  }

  override fun onMessage(context: Context, message: String?, platformExtra: String?) {
    OemPushRuntime.received("MEIZU", OemPushRuntime.payload(message), false)
  }
}
