/*
 * Runs one carrier one-tap phone login at a time through PhoneNumberAuthHelper and reports either
 * a carrierToken map or an error code to the caller's callback. authorize checks the request,
 * stores the attempt in the static pending slot, wires the SDK listeners, starts a 5 s timeout and
 * asks the SDK to check the environment. SDK results arrive in receive and clicks arrive in the
 * click listener, and both run on the main thread. retire records the outcome and closes the login
 * page. cleanUp waits until neither the mask request nor the token request is in flight, then
 * detaches the listeners, clears pending and delivers.
 */
package expo.modules.mwcnativeauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import java.lang.ref.WeakReference
import org.json.JSONObject

class CarrierProvider : NativeAuthProvider {
  /**
   * Holds the state of one authorize call. owner lets cancel ignore attempts started by other
   * provider instances, and complete is set to null after the first delivery, so the callback runs
   * at most once.
   */
  private class Attempt(
    val owner: CarrierProvider,
    activity: Activity,
    var complete: ((Map<String, String>?, String?) -> Unit)?
  ) {
    /**
     * A WeakReference does not keep the activity alive while the attempt sits in the static
     * pending slot.
     */
    val activity = WeakReference(activity)
    var sdk: PhoneNumberAuthHelper? = null
    /**
     * maskInFlight is true while getLoginToken awaits its SDK result. tokenInFlight is set by
     * clicks, and draining defers cleanup while either flag is true.
     */
    var maskInFlight = false
    var tokenInFlight = false
    var retired = false
    var error: String? = null
    var result: Map<String, String>? = null
    /**
     * Stops cleanUp from posting its teardown twice.
     */
    var cleanupQueued = false
    /**
     * failDismiss never clears pending, so once this flag is set every later authorize is refused
     * with NATIVE_AUTH_DISMISS_TIMEOUT.
     */
    var dismissFailed = false
    var environmentChecked = false
    var environmentTimeout: Runnable? = null
    val draining get() = maskInFlight || tokenInFlight
  }

  companion object {
    /**
     * Static, so it is shared by all instances and allows at most one live attempt per process.
     */
    private var pending: Attempt? = null
  }

  private val main = Handler(Looper.getMainLooper())

  /**
   * "true" plus two https URLs with hosts returns true. An http URL, or an https URL with a
   * fragment, returns false.
   */
  override fun available(context: Context) =
    metadata(context, "CARRIER_ENABLED") == "true" &&
    validHTTPS(metadata(context, "TERMS_URL")) &&
    validHTTPS(metadata(context, "PRIVACY_URL"))

  override fun authorize(activity: Activity, request: Map<String, String>, complete: (Map<String, String>?, String?) -> Unit) {
    pending?.let {
      // A dismiss failure takes precedence over retirement, and retirement takes precedence over a
      // plain busy state.
      complete(null, if (it.dismissFailed) "NATIVE_AUTH_DISMISS_TIMEOUT" else if (it.retired) "NATIVE_AUTH_DRAINING" else "NATIVE_AUTH_BUSY")
      return
    }
    val sdkSecret = request["sdkSecret"]
    // Rejects a missing or blank secret and any secret longer than 16384 characters, before any
    // state is stored.
    if (sdkSecret.isNullOrBlank() || sdkSecret.length > 16384) {
      complete(null, "NATIVE_AUTH_INVALID_REQUEST")
      return
    }
    val attempt = Attempt(this, activity, complete)
    pending = attempt
    val listener = object : TokenResultListener {
      override fun onTokenSuccess(value: String?) = receive(attempt, value)
      override fun onTokenFailed(value: String?) = receive(attempt, value)
    }
    val sdk = PhoneNumberAuthHelper.getInstance(activity.applicationContext, listener)
    attempt.sdk = sdk
    sdk.setAuthListener(listener)
    sdk.setUIClickListener(AuthUIControlClickListener { code, _, value ->
      onMain {
        // Ignores clicks that belong to a replaced or already retired attempt.
        if (pending !== attempt || attempt.retired) return@onMain
        when (code) {
          "700000", "700001" -> retire(
            attempt,
            if (code == "700001") "NATIVE_AUTH_SWITCH_TO_SMS" else "NATIVE_AUTH_CANCELLED"
          )
          else -> {
            // A value such as {"isChecked":true} with code 700002 marks a token request in flight.
            // Unparsable JSON counts as unchecked, while 700008 marks a request in flight
            // regardless.
            val checked = json(value)?.optBoolean("isChecked", false) == true
            if (code == "700002" && checked || code == "700008") attempt.tokenInFlight = true
          }
        }
      }
    })
    sdk.reporter.setLoggerEnable(false)
    sdk.setAuthSDKInfo(sdkSecret)
    sdk.setAuthUIConfig(AuthUIConfig.Builder()
      .setLogBtnText("本机号码一键登录")
      .setSwitchAccText("验证码登录")
      .setAppPrivacyOne("《用户协议》", metadata(activity, "TERMS_URL"))
      .setAppPrivacyTwo("《隐私政策》", metadata(activity, "PRIVACY_URL"))
      .setPrivacyState(false).create())
    // If no 600024 result arrives within 5000 ms, the attempt is retired with
    // NATIVE_AUTH_UNAVAILABLE.
    val timeout = Runnable {
      if (pending === attempt && !attempt.retired && !attempt.environmentChecked) retire(attempt, "NATIVE_AUTH_UNAVAILABLE")
    }
    attempt.environmentTimeout = timeout
    main.postDelayed(timeout, 5000L)
    sdk.checkEnvAvailable(2)
  }

  private fun receive(attempt: Attempt, value: String?) = onMain {
    if (pending !== attempt) return@onMain
    val obj = json(value)
    val code = obj?.optString("code").orEmpty()
    // Only the first 600024 for a live attempt starts getLoginToken with a 10000 ms timeout. A
    // collected activity, or a throwing call, retires the attempt instead.
    if (code == "600024") {
      if (attempt.retired || attempt.environmentChecked) return@onMain
      val activity = attempt.activity.get()
      if (activity == null) {
        retire(attempt, "NATIVE_AUTH_UNAVAILABLE")
        return@onMain
      }
      attempt.environmentChecked = true
      clearEnvironmentTimeout(attempt)
      attempt.maskInFlight = true
      try {
        attempt.sdk?.getLoginToken(activity, 10000)
      } catch (_: Exception) {
        attempt.maskInFlight = false
        retire(attempt, "NATIVE_AUTH_FAILED")
      }
      return@onMain
    }
    // Clears the mask flag, and on a retired attempt proceeds to cleanup.
    if (code == "600001") { attempt.maskInFlight = false; if (attempt.retired) cleanUp(attempt); return@onMain }
    // UI event codes that need no handling here
    if (code == "600022" || setOf(
        "700002",
        "700003",
        "700004",
        "700005",
        "700006",
        "700007",
        "700008",
        "700009"
      ).contains(code)) return@onMain
    if (code == "700000" || code == "700001") { if (!attempt.retired) retire(attempt, if (code == "700001") "NATIVE_AUTH_SWITCH_TO_SMS" else "NATIVE_AUTH_CANCELLED"); return@onMain }
    // Any six-digit 600 code, such as 600011, or 300001, or 1, ends both in-flight flags. Other
    // codes leave them set but still retire a live attempt with an error.
    val terminal = Regex("600\\d{3}").matches(code) || code == "300001" || code == "1"
    if (terminal) { attempt.maskInFlight = false; attempt.tokenInFlight = false }
    if (attempt.retired) { if (terminal) cleanUp(attempt); return@onMain }
    val token = obj?.optString("token").orEmpty()
    // Code 600000 with token "abc" gives a carrierToken map and no error. Otherwise the error is
    // FAILED once the environment was checked, and UNAVAILABLE before that.
    attempt.result = if (code == "600000" && token.isNotBlank()) mapOf("carrierToken" to token) else null
    retire(attempt, if (attempt.result == null) (if (attempt.environmentChecked) "NATIVE_AUTH_FAILED" else "NATIVE_AUTH_UNAVAILABLE") else null)
  }

  /**
   * When nothing is in flight, the attempt is cleaned up at once. Otherwise the page is closed and
   * the result is delivered on the next main-loop turn, while pending stays set until a terminal
   * SDK code lets cleanUp run.
   */
  private fun retire(attempt: Attempt, error: String?) {
    clearEnvironmentTimeout(attempt)
    attempt.retired = true
    attempt.error = error
    if (!attempt.draining) return cleanUp(attempt)
    if (!quit(attempt)) return failDismiss(attempt)
    main.post { if (pending === attempt) deliver(attempt) }
  }

  private fun clearEnvironmentTimeout(attempt: Attempt) {
    attempt.environmentTimeout?.let(main::removeCallbacks)
    attempt.environmentTimeout = null
  }

  /**
   * Detaches the listeners and clears pending on a posted task, and skips the teardown if the
   * attempt was replaced or became busy again. Delivery happens before sdk is dropped.
   */
  private fun cleanUp(attempt: Attempt) {
    if (attempt.draining || attempt.cleanupQueued) return
    attempt.cleanupQueued = true
    if (!quit(attempt)) return failDismiss(attempt)
    main.post {
      if (pending !== attempt || attempt.draining) return@post
      try {
        attempt.sdk?.setAuthListener(null); attempt.sdk?.setUIClickListener(null)
      } catch (_: Exception) {
        return@post failDismiss(attempt)
      }
      pending = null; deliver(attempt); attempt.sdk = null
    }
  }

  /**
   * Replaces any result with NATIVE_AUTH_DISMISS_TIMEOUT and delivers it, but leaves pending set.
   */
  private fun failDismiss(attempt: Attempt) { attempt.cleanupQueued = false; attempt.dismissFailed = true; attempt.result = null; attempt.error = "NATIVE_AUTH_DISMISS_TIMEOUT"; deliver(attempt) }
  private fun deliver(attempt: Attempt) { val complete = attempt.complete ?: return; attempt.complete = null; complete(attempt.result, attempt.error); attempt.result = null }
  private fun quit(attempt: Attempt) = try { attempt.sdk?.quitLoginPage(); true } catch (_: Exception) { false }
  /**
   * A null or malformed value yields null rather than throwing.
   */
  private fun json(value: String?) = try { JSONObject(value ?: "") } catch (_: Exception) { null }

  /**
   * Runs inline on the main thread and posts from any other thread.
   */
  private fun onMain(block: () -> Unit) { if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block) }
  /**
   * Clears the callback first, so a cancelled caller receives no result.
   */
  override fun cancel() { pending?.takeIf { it.owner === this }?.let { it.complete = null; it.result = null; retire(it, "NATIVE_AUTH_CANCELLED") } }
}
