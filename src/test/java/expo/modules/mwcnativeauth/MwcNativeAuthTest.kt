/*
 * Exercises the MwcNativeAuth module's WeChat sign-in, carrier phone sign-in and WeChat Pay
 * through the test host, with both SDKs played by stubs whose answers each test sets. WeChat
 * counts as present once its package is installed. Its reply arrives as a started activity that
 * answer() runs, and carrier pages are driven by simulated button taps.
 */
package expo.modules.mwcnativeauth

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.telephony.TelephonyManager
import com.lanrilia.app.TestApp.app
import com.lanrilia.app.TestApp.call
import com.lanrilia.app.TestApp.idle
import com.lanrilia.app.TestApp.host
import com.lanrilia.app.TestApp.launch
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.JsPromise
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class MwcNativeAuthTest {
  /**
   * A 22-character state that passes validation; the 9-character "too-short" is refused with
   * NATIVE_AUTH_INVALID_REQUEST.
   */
  private val st = "state-0123456789abcdef"
  /**
   * Requests must carry this app id; the same-shaped wxffffffffffffffff gets a CONFIG_MISMATCH
   * code from both authorize and pay.
   */
  private val id = "wx0123456789abcdef"
  /**
   * A well-formed pay order. payRules rejects each of these with NATIVE_PAY_INVALID_REQUEST: a
   * missing sign, a "short" sign, a packageValue of WXPay, a six-digit timeStamp or an extra state
   * key.
   */
  private val order = mapOf("appId" to id, "partnerId" to "1900000109", "prepayId" to "wx2014102720093955", "packageValue" to "Sign=WXPay",
    "nonceStr" to "5K8264ILTKCH16CQ", "timeStamp" to "1412000000", "sign" to "A".repeat(44))

  /**
   * The stub's answers are static, so after each test they go back to a successful sign-in and a
   * user-cancelled payment, and one test's settings don't carry into the next.
   */
  @After fun reset() { WXAPIFactory.authAnswer = ErrCode.ERR_OK; WXAPIFactory.payAnswer = ErrCode.ERR_USER_CANCEL }

  /**
   * Registers a com.tencent.mm package with Robolectric's package manager, which the module reads
   * as WeChat being installed.
   */
  private fun wechat() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
  private fun js(f: String, vararg a: Any?) = call("MwcNativeAuth", f, *a)
  private fun auth(vararg p: Pair<String, String>) = js("authorize", mapOf("provider" to "WECHAT", "state" to st, "appId" to id) + p)
  private fun phone(vararg p: Pair<String, String>) = js("authorize", mapOf("provider" to "PHONE", "state" to st, "sdkSecret" to "secret") + p)
  private fun tap(c: String) { assertTrue(PhoneNumberAuthHelper.userTaps(c)); idle() }
  private fun JsPromise.map() = value as Map<*, *>

  // WeChat answers by starting the app's wxapi alias; the system starts the activity behind it.
  @Suppress("UNCHECKED_CAST")
  private fun answer() {
    val intent = shadowOf(app).nextStartedActivity
    // The alias's targetActivity names the class that is built with that same intent; the idle
    // lets its result reach the pending promise.
    val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    Robolectric.buildActivity(Class.forName(info.targetActivity) as Class<Activity>, intent).setup()
    idle()
  }

  @Test fun availability() {
    launch()
    assertEquals(mapOf("wechat" to false, "qq" to false, "carrier" to true), js("getAvailability").value)
    wechat()
    assertEquals(mapOf("wechat" to true, "qq" to false, "carrier" to true), js("getAvailability").value)
    // Once the app's meta-data holds these WeChat app id and privacy URL values, every provider
    // reports unavailable, WeChat included, though it is installed.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
      putString("MWC_AUTH_WECHAT_APP_ID", "mwc:wx0123")
      putString("MWC_AUTH_PRIVACY_URL", "mwc:http://example.com/privacy")
    }
    assertEquals(mapOf("wechat" to false, "qq" to false, "carrier" to false), js("getAvailability").value)
  }

  @Test fun wechatSignIn() {
    launch(); wechat()
    val p = auth()
    assertFalse(p.settled)
    answer()
    assertEquals(listOf("WECHAT", st), listOf(p.map()["provider"], p.map()["state"]))
    assertTrue((p.map()["code"] as String).isNotBlank())
  }

  @Test fun wechatRules() {
    launch()
    assertEquals("NATIVE_AUTH_UNAVAILABLE", auth().code)
    wechat()
    WXAPIFactory.authAnswer = ErrCode.ERR_USER_CANCEL
    val cancelled = auth()
    answer()
    assertEquals("NATIVE_AUTH_CANCELLED", cancelled.code)
    // Settles at once with no reply run, so the app id is compared before waiting on WeChat.
    assertEquals("NATIVE_AUTH_CONFIG_MISMATCH", auth("appId" to "wxffffffffffffffff").code)
    // A short state, an unknown scope and a WECHAT_PAY provider are all refused up front.
    listOf(auth("state" to "too-short"), auth("scope" to "x"), js("authorize", mapOf("provider" to "WECHAT_PAY", "state" to st)))
      .forEach { assertEquals("NATIVE_AUTH_INVALID_REQUEST", it.code) }
  }

  @Test fun carrierSignIn() {
    launch()
    val p = phone()
    assertFalse(p.settled)
    tap("login")
    assertEquals("PHONE", p.map()["provider"])
    assertTrue((p.map()["carrierToken"] as String).isNotBlank())
  }

  @Test fun carrierRules() {
    launch()
    val back = phone()
    // A second carrier request made while the first is pending is refused as busy rather than
    // queued.
    assertEquals("NATIVE_AUTH_BUSY", phone().code)
    tap("back")
    assertEquals("NATIVE_AUTH_CANCELLED", back.code)
    val sms = phone()
    tap("switch")
    assertEquals("NATIVE_AUTH_SWITCH_TO_SMS", sms.code)
    // A login-token call that throws ends the attempt, and the next request is taken.
    setStaticField(PhoneNumberAuthHelper::class.java, "instance", object : PhoneNumberAuthHelper() {
      override fun getLoginToken(context: Context?, timeout: Int) = throw IllegalStateException("no page")
    })
    assertEquals("NATIVE_AUTH_FAILED", phone().code)
    // Clears the throwing instance set above so the following requests don't reach it.
    setStaticField(PhoneNumberAuthHelper::class.java, "instance", null)
    assertEquals("NATIVE_AUTH_INVALID_REQUEST", phone("sdkSecret" to "").code)
    // With no SIM, a carrier request that is otherwise valid reports unavailable.
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
    assertEquals("NATIVE_AUTH_UNAVAILABLE", phone().code)
  }

  @Test fun pay() {
    launch(); wechat()
    val unpaid = js("pay", order)
    answer()
    // A cancelled payment resolves with a status instead of rejecting, unlike a cancelled sign-in.
    assertEquals("CANCELLED", unpaid.map()["status"])
    WXAPIFactory.payAnswer = ErrCode.ERR_OK
    val paid = js("pay", order)
    answer()
    assertEquals(listOf("RETURNED", "WECHAT_PAY"), listOf(paid.map()["status"], paid.map()["provider"]))
  }

  @Test fun payRules() {
    launch(); wechat()
    listOf(order - "sign", order + ("sign" to "short"), order + ("packageValue" to "WXPay"), order + ("timeStamp" to "141200"), order + ("state" to st))
      .forEach { assertEquals("NATIVE_PAY_INVALID_REQUEST", js("pay", it).code) }
    assertEquals("NATIVE_PAY_CONFIG_MISMATCH", js("pay", order + ("appId" to "wxffffffffffffffff")).code)
  }

  @Test fun cancelAndTimeout() {
    val activity = launch().get()
    wechat()
    val p = auth()
    // Takes the sign-in's WeChat intent without answering it, to replay after cancel.
    val late = shadowOf(app).nextStartedActivity
    // An activity result with an unrelated request code leaves the sign-in pending.
    shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null)
    assertFalse(p.settled)
    js("cancel")
    assertEquals("NATIVE_AUTH_CANCELLED", p.code)
    // The cancelled sign-in's late answer carries its own state and leaves the next one pending.
    val t = auth("state" to "state-fedcba9876543210")
    Robolectric.buildActivity(MwcWechatEntryActivity::class.java, late).setup()
    // The new sign-in times out at 120 seconds: it is still pending after 119 and rejected one
    // second later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119))
    assertFalse(t.settled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("NATIVE_AUTH_TIMEOUT", t.code)
    val d = auth()
    // Destroying the host runs each module's OnDestroy, which cancels the pending sign-in.
    host.destroy(); idle()
    assertEquals("NATIVE_AUTH_CANCELLED", d.code)
  }
}
