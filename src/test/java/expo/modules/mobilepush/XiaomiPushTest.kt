/*
 * Puts the Xiaomi push path through the shared OEM push checks. A clicked RECEIVE_MESSAGE
 * broadcast is an OPEN, while MESSAGE_ARRIVED and an unclicked RECEIVE_MESSAGE each count as a
 * receipt.
 */
package expo.modules.mobilepush

import android.content.Intent
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.PushMessageReceiver.MESSAGE_ARRIVED
import com.xiaomi.mipush.sdk.PushMessageReceiver.RECEIVE_MESSAGE
import org.junit.Assert.assertEquals
import org.junit.Test

class XiaomiPushTest : OemPushTest("Xiaomi", XiaomiPushReceiver::class.java) {
  override fun token() = MiPushClient.getRegId(ctx)
  override fun fail(on: Boolean) { MiPushClient.testFailure = on }
  override fun deliver(values: Map<String, String>): List<String> {
    send(Intent(RECEIVE_MESSAGE).putExtra("content", json(values)).putExtra("clicked", true))
    send(Intent(MESSAGE_ARRIVED).putExtra("content", json(values)))
    send(Intent(RECEIVE_MESSAGE).putExtra("content", json(values)))
    return listOf("OPEN", "RECEIVED", "RECEIVED")
  }

  /**
   * With no listener, the first open is the only event kept. It carries its payload as an extra
   * bundle rather than content JSON, the arrival is not an open, and the opens with schema version
   * 1 or 3 are dropped.
   */
  @Test fun withoutListenerOnlyOpensAreKeptAndOtherSchemasDropped() {
    js("start", true)
    send(Intent(RECEIVE_MESSAGE).putExtra("extra", bundle(payload)).putExtra("clicked", true))
    send(Intent(MESSAGE_ARRIVED).putExtra("content", json(payload)))
    val old = mapOf("schemaVersion" to "1", "bindingId" to payload["bindingId"]!!, "notificationId" to "n1")
    send(Intent(RECEIVE_MESSAGE).putExtra("content", json(old)).putExtra("clicked", true))
    send(Intent(RECEIVE_MESSAGE).putExtra("content", json(payload - "deliveryId" + ("schemaVersion" to "3"))).putExtra("clicked", true))
    assertEquals(listOf(mapOf("kind" to "OPEN", "payload" to payload)), js("drainEvents").value)
  }
}
