/*
 * Receives vivo push callbacks. New registration IDs go to tokenChanged. Foreground arrivals and
 * notification clicks go to received, with clicked telling them apart.
 */
package expo.modules.mobilepush

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context, regId: String?) {
        OemPushRuntime.tokenChanged(context, "VIVO", regId)
    }

    override fun onForegroundMessageArrived(message: UPSNotificationMessage?) {
        // When params is null, payload is skipped and null is handed straight to received.
        OemPushRuntime.received("VIVO", message?.params?.let { OemPushRuntime.payload(it) }, clicked = false)
    }

    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage?) {
        OemPushRuntime.received("VIVO", message?.params?.let { OemPushRuntime.payload(it) }, clicked = true)
    }
}
