/*
 * Receives MiPush command results and messages. Register and unregister results go to
 * XiaomiPushAdapter's pending callbacks, and messages go to OemPushRuntime.received. Both result
 * callbacks funnel into command. Because the adapter clears each pending callback, a request is
 * completed only once even if both callbacks fire.
 */
package expo.modules.mobilepush

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushReceiver : PushMessageReceiver() {
    private fun command(context: Context, message: MiPushCommandMessage?) {
        if (message?.command == "register") {
            // Null when commandArguments is null or empty.
            val token = message.commandArguments?.firstOrNull()
            // resultCode is a Long, and 0L means success. The pending callback is completed first.
            // tokenChanged is then called only on success, so a failed register updates nothing
            // else.
            XiaomiPushAdapter.registration(token, message.resultCode == 0L)
            if (message.resultCode == 0L) {
                OemPushRuntime.tokenChanged(context, "XIAOMI", token)
            }
        } else if (message?.command == "unregister") {
            // Any other command, or a null message, is ignored.
            XiaomiPushAdapter.unregistration(message.resultCode == 0L)
        }
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage?) =
        command(context, message)

    override fun onCommandResult(context: Context, message: MiPushCommandMessage?) =
        command(context, message)

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage?) {
        // content is tried first. If it gives no payload, extra is used instead, reduced to
        // schemaVersion, deliveryId and bindingId. For example, extra holding those three plus a
        // title yields a map of just the three. If both yield nothing, received gets null.
        val payload = OemPushRuntime.payload(message?.content) ?: message
            ?.extra
            ?.filterKeys { it in setOf("schemaVersion", "deliveryId", "bindingId") }
            ?.let { OemPushRuntime.payload(it) }
        OemPushRuntime.received("XIAOMI", payload = payload, clicked = true)
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage?) {
        // Arrivals and pass-through messages are both non-clicked and read only content, with no
        // fallback to extra.
        OemPushRuntime.received("XIAOMI", OemPushRuntime.payload(message?.content), clicked = false)
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage?) {
        OemPushRuntime.received("XIAOMI", OemPushRuntime.payload(message?.content), clicked = false)
    }
}
