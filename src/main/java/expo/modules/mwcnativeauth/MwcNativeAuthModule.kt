/*
 * Connects JavaScript calls to native sign-in and payment providers, which are loaded by
 * reflection, and allows only one pending request at a time. getAvailability probes the providers,
 * while authorize and pay check their request maps and pass them to start. start records a Flight,
 * arms a two-minute timeout and calls the provider. The provider callback, the timeout, cancel and
 * module destruction all end in finish on the main thread, which settles the stored promise only
 * if its id still matches the current flight.
 */
package expo.modules.mwcnativeauth

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.UUID

class MwcNativeAuthModule : Module() {
  /**
   * One pending request. Its random id lets finish ignore callbacks and timeouts that belong to an
   * earlier flight.
   */
  private data class Flight(
    val id: String,
    val provider: String,
    val state: String,
    val promise: Promise,
    val timeout: Runnable
  )

  private val main = Handler(Looper.getMainLooper())
  private val providers = mutableMapOf<String, NativeAuthProvider>()
  /**
   * Non-null exactly while a request is pending; it is read and written on the main thread.
   */
  private var flight: Flight? = null

  // Provider implementations are loaded by class name and cached once created.
  private fun provider(name: String): NativeAuthProvider? {
    // Cached instances are reused, so each provider is created once and keeps receiving activity
    // results.
    providers[name]?.let { return it }
    val cls =
      when (name) {
        "WECHAT" -> "expo.modules.mwcnativeauth.WechatProvider"
        "QQ" -> "expo.modules.mwcnativeauth.QQProvider"
        "PHONE" -> "expo.modules.mwcnativeauth.CarrierProvider"
        "WECHAT_PAY" -> "expo.modules.mwcnativeauth.WechatPayProvider"
        else -> return null
      }
    // A missing class or constructor yields null without caching anything, so a later call tries
    // to load it again.
    return try {
      (Class.forName(cls).getDeclaredConstructor().newInstance() as NativeAuthProvider)
        .also { providers[name] = it }
    } catch (_: ReflectiveOperationException) {
      null
    } catch (_: LinkageError) {
      null
    }
  }

  override fun definition() =
    ModuleDefinition {
      Name("MwcNativeAuth")

      AsyncFunction("getAvailability") {
        // With no React context, every provider is reported as unavailable.
        val context = appContext.reactContext
          ?: return@AsyncFunction mapOf("wechat" to false, "qq" to false, "carrier" to false)
        mapOf(
          "wechat" to available(context, "WECHAT"),
          "qq" to available(context, "QQ"),
          "carrier" to available(context, "PHONE")
        )
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("authorize") { request: Map<String, String>, promise: Promise ->
        val activity = appContext.currentActivity
          ?: return@AsyncFunction promise.reject("NATIVE_AUTH_UNAVAILABLE", "Authorization unavailable", null)
        // The payment provider can only be reached through pay, which checks every payment field.
        if (request["provider"] == "WECHAT_PAY") {
          return@AsyncFunction promise.reject("NATIVE_AUTH_INVALID_REQUEST", "Invalid authorization request", null)
        }
        start(activity, request, promise)
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("pay") { request: Map<String, String>, promise: Promise ->
        val valid =
          request.keys == setOf("appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign") &&
            request["appId"]?.matches(Regex("wx[0-9a-fA-F]{16}")) == true &&
            request["partnerId"]?.matches(Regex("[0-9]{6,20}")) == true &&
            request["prepayId"]?.matches(Regex("[A-Za-z0-9_=-]{1,128}")) == true &&
            request["packageValue"] == "Sign=WXPay" &&
            request["nonceStr"]?.matches(Regex("[A-Za-z0-9_-]{1,64}")) == true &&
            request["timeStamp"]?.matches(Regex("[0-9]{10}")) == true &&
            request["sign"]?.matches(Regex("[A-Za-z0-9+/]{40,1022}={0,2}")) == true
        val activity = appContext.currentActivity
        // An invalid request is reported as invalid even when there is also no current activity.
        if (!valid) {
          return@AsyncFunction promise.reject("NATIVE_PAY_INVALID_REQUEST", "Invalid payment request", null)
        }
        if (activity == null) {
          return@AsyncFunction promise.reject("NATIVE_PAY_UNAVAILABLE", "Payment unavailable", null)
        }
        start(
          activity,
          request + mapOf("provider" to "WECHAT_PAY", "state" to UUID.randomUUID().toString()),
          promise
        )
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("cancel") {
        cancel("NATIVE_AUTH_CANCELLED")
      }.runOnQueue(Queues.MAIN)

      OnActivityResult { _: Activity, payload ->
        providers.values.forEach { it.onActivityResult(payload.requestCode, payload.resultCode, payload.data) }
      }

      OnDestroy {
        // Posted to the main looper so the cancellation runs on the same thread as every other
        // change to flight.
        main.post {
          cancel("NATIVE_AUTH_CANCELLED")
        }
      }
    }

  private fun available(context: Context, name: String): Boolean =
    try {
      // An exception thrown by a provider's own check counts as unavailable.
      provider(name)?.available(context) == true
    } catch (_: Exception) {
      false
    }

  private fun start(activity: Activity, request: Map<String, String>, promise: Promise) {
    val name = request["provider"].orEmpty()
    // Only keys known to the selected provider are accepted.
    val allowed =
      if (name == "WECHAT_PAY") {
        setOf("provider", "state", "appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign")
      } else {
        setOf("provider", "state", "appId", "universalLink", "sdkSecret")
      }
    // A request with any key outside the allowed set for its provider is rejected before anything
    // else happens.
    if (!validState(request["state"]) || !request.keys.all { it in allowed }) return promise.reject("NATIVE_AUTH_INVALID_REQUEST", "Invalid authorization request", null)
    // A second request is rejected as busy and leaves the first one untouched.
    if (flight != null) return promise.reject("NATIVE_AUTH_BUSY", "Authorization already pending", null)
    val provider = provider(name)
      ?.takeIf { available(activity, name) }
      ?: return promise.reject("NATIVE_AUTH_UNAVAILABLE", "Authorization unavailable", null)
    val id = UUID.randomUUID().toString()
    val flow = Flight(
      id,
      name,
      request.getValue("state"),
      promise,
      Runnable {
        if (flight?.id == id) cancel("NATIVE_AUTH_TIMEOUT")
      }
    )
    // The flight is set before authorize runs so that finish, called from the catch below, finds a
    // matching id.
    flight = flow
    // After 120000 ms, two minutes, the request is cancelled, but only if the same flight is still
    // pending.
    main.postDelayed(flow.timeout, 120000)
    try {
      provider.authorize(activity, request) { result, error ->
        main.post { finish(id, result, error) }
      }
    } catch (_: Exception) {
      finish(id, null, "NATIVE_AUTH_FAILED")
      provider.cancel()
    }
  }

  private fun finish(id: String, result: Map<String, String>?, error: String?) {
    // A late result for an id that is no longer current, such as one arriving after a timeout, is
    // dropped.
    val current = flight?.takeIf { it.id == id } ?: return
    flight = null
    main.removeCallbacks(current.timeout)
    if (error == null && result != null) {
      // The right-hand map wins in +, so the stored provider and state replace any keys of the
      // same name in the result.
      current.promise.resolve(result + mapOf("provider" to current.provider, "state" to current.state))
    } else {
      // A missing result with no error code is rejected as NATIVE_AUTH_FAILED.
      current.promise.reject(error ?: "NATIVE_AUTH_FAILED", "Authorization did not complete", null)
    }
  }

  internal fun cancel(reason: String) {
    // Does nothing when no request is pending; the provider is cancelled only after the promise is
    // settled, and its exceptions are ignored.
    val current = flight ?: return
    finish(current.id, null, reason)
    try {
      providers[current.provider]?.cancel()
    } catch (_: Exception) {
    }
  }
}
