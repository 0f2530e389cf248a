/*
 * Forwards OPPO data messages as non-clicked receipts, parsing dataExtra as JSON; a missing or
 * invalid payload is null and is ignored.
 */
package expo.modules.mobilepush

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService

internal class OppoCompatPushMessageService : CompatibleDataMessageCallbackService() {
  override fun processMessage(context: Context, message: DataMessage?) {
    OemPushRuntime.received("OPPO", OemPushRuntime.payload(message?.dataExtra), false)
  }
}
