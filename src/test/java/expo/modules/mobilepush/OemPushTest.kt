/*
 * Defines the shared tests for push vendors that run through OemPushRuntime. Each subclass names
 * the maker and the receiver or service component, and says how its SDK reports a token, fails and
 * delivers messages. Every test launches on that maker. The @After hook removes the listener,
 * clears the failure switch, stops push and restores the maker. announces says whether the token
 * should also reach JS as a TOKEN event.
 */
package expo.modules.mobilepush

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.os.Bundle
import com.lanrilia.app.TestApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 19/20 on one vendor's device; each vendor's test class says how its SDK answers and delivers. */
@RunWith(RobolectricTestRunner::class)
abstract class OemPushTest(private val maker: String, private val component: Class<*>, private val announces: Boolean = true) {
  /**
   * The remover returned by addListener, kept so reset() can detach it.
   */
  private var off: (() -> Unit)? = null
  val ctx: Context get() = TestApp.app
  val events = mutableListOf<Map<String, Any?>?>()
  /**
   * The payload every subclass delivers; each kind deliver returns must arrive as an event
   * carrying exactly this map.
   */
  val payload = mapOf("schemaVersion" to "2", "bindingId" to "0123abcd-0000-4000-8000-00000000abcd", "deliveryId" to "d1")

  abstract fun token(): String?
  abstract fun fail(on: Boolean)
  /** Hands the payload to the vendor's receivers / services; returns the kinds JS should see. */
  abstract fun deliver(values: Map<String, String>): List<String>

  fun json(values: Map<String, String>) = JSONObject(values).toString()
  fun bundle(values: Map<String, String>) = Bundle().apply { values.forEach { (k, v) -> putString(k, v) } }
  /**
   * Restricts the broadcast to the app's own package and idles, so receivers have run before the
   * next step.
   */
  fun send(intent: Intent) = ctx.sendBroadcast(intent.setPackage(ctx.packageName)).also { TestApp.idle() }
  /**
   * Requires the promise to be settled after one idle, so these vendors' calls must complete on
   * the main looper.
   */
  fun js(function: String, vararg args: Any?) = TestApp.call("MobilePush", function, *args).also { assertTrue(it.settled) }
  fun listen() { off = TestApp.host.addListener("MobilePush", "onPushEvent") { events += it } }

  @Before fun launch() { PushJs.maker(maker); TestApp.launch() }

  /**
   * Clearing the failure switch and stopping push leave the vendor SDK clean for the next test.
   */
  @After fun reset() { off?.invoke(); fail(false); js("stop", true); PushJs.maker(null) }

  @Test fun startsHandsOutTheTokenAndStops() {
    listen()
    assertNull(js("start", true).code)
    val token = token()!!
    assertEquals(token, js("getToken").value)
    assertEquals(announces, mapOf("kind" to "TOKEN", "token" to token) in events)
    assertNull(js("stop", true).code)
    // After stop, the SDK itself reports no token, not only the module.
    assertNull(token())
    assertNull(js("getToken").value)
  }

  @Test fun aFailedRegistrationRejectsAndDisablesTheVendor() {
    fail(true)
    assertEquals("PUSH_REGISTRATION_FAILED", js("start", true).code)
    // After a failed registration, the vendor's component is disabled in the package manager.
    assertEquals(COMPONENT_ENABLED_STATE_DISABLED, ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, component)))
  }

  @Test fun messagesReachJs() {
    js("start", true)
    listen()
    val kinds = deliver(payload)
    // Events must match the returned kinds one for one and in order, each carrying the payload
    // unchanged.
    assertEquals(kinds.map { mapOf("kind" to it, "payload" to payload) }, events)
  }
}
