/*
 * Receives Heytap data messages and forwards their dataExtra to OemPushRuntime as a non-clicked
 * OPPO message. A null message passes a null string to payload.
 */
package expo.modules.mobilepush

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

class OppoPushMessageService : DataMessageCallbackService() {
    override fun processMessage(context: Context, message: DataMessage?) {
        OemPushRuntime.received("OPPO", OemPushRuntime.payload(message?.dataExtra), clicked = false)
    }
}
