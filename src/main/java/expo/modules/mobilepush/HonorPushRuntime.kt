/*
 * Runs the Honor push lifecycle on the device. start checks consent, configuration and
 * notification permission, then saves consent and enables the message service component. It then
 * fetches a token and turns on the notification center. stop disables the component, cancels shown
 * notifications and turns the notification center off, and it also deletes the token when a revoke
 * is requested. Every SDK request goes through call, which refuses to run while the operation gate
 * is busy and first commits shutdownRequired, so a process killed mid-request leaves a record for
 * the next stop. HonorPushState generations let late callbacks see that a later start or stop has
 * replaced them.
 */
package expo.modules.mobilepush

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationManagerCompat

import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient

import kotlin.collections.ArrayDeque

internal object HonorPushRuntime {
  const val SDK_VERSION = "HONOR-10.0.31.302"

  private val prefsName = "mwc-honor-push-consent-v1"
  private val state = HonorPushState()
  private val operations = HonorPushOperationGate()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Holds at most 32 OPEN events while no listener is set; drain, clearEvents and stop empty it.
   */
  private val events = ArrayDeque<Map<String, Any>>()
  private var listener: ((Map<String, Any>) -> Unit)? = null
  /**
   * Becomes true only after the SDK init call returns without throwing, and is never reset, so the
   * SDK init succeeds at most once per process.
   */
  private var initialized = false
  /**
   * True while token() has its own getPushToken request outstanding; overlapping token() calls get
   * the cached value instead.
   */
  private var refreshFlight = false
  /**
   * True from the start of registration in start until its last callback settles; it blocks a
   * second start and makes tokenChanged skip.
   */
  private var pending = false
  private fun preferences(context: Context) =
    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
  private fun client() = HonorPushClient.getInstance()

  private fun honorDevice() =
    Build.MANUFACTURER.equals("HONOR", true) || Build.BRAND.equals("HONOR", true)

  /**
   * Requires a manufacturer or brand of HONOR, and a manifest app id of 6 to 20 digits with no
   * leading zero, such as "1234567". It also requires the SDK to report support. "0123456" fails
   * on its leading zero, and any exception counts as not configured.
   */
  fun configured(context: Context): Boolean = honorDevice() && try {
    val application = context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.GET_META_DATA
    )
    val appId = application.metaData?.get("com.hihonor.push.app_id")?.toString()
    appId?.matches(Regex("[1-9][0-9]{5,19}")) == true && client().checkSupportHonorPush(context)
  } catch (_: Exception) {
    false
  }

  fun permitted(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

  /**
   * The message service is enabled only while push is active; DONT_KILL_APP keeps the running
   * process alive across the change.
   */
  private fun component(context: Context, enabled: Boolean) {
    context.packageManager.setComponentEnabledSetting(
      ComponentName(context, HonorPushMessageService::class.java),
      if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
      else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP
    )
  }

  private fun init(context: Context) {
    if (initialized) return

    client().init(context.applicationContext, false)
    initialized = true
  }

  @Synchronized
  fun observe(callback: ((Map<String, Any>) -> Unit)?) {
    listener = callback
  }

  @Synchronized
  fun drain(): List<Map<String, Any>> = events.toList().also {
    events.clear()
  }

  @Synchronized
  private fun emit(event: Map<String, Any>, buffer: Boolean = false) {
    val current = listener
    if (current != null) {
      current(event)
      return
    }
    if (buffer) {
      // Keep only the newest routing intents that arrived before JavaScript can subscribe.
      if (events.size >= 32) events.removeFirst()
      events.addLast(event)
    }
  }

  @Synchronized
  private fun clearEvents() {
    events.clear()
  }

  /**
   * Extras are removed only after payload accepts them, so capturing the same intent again yields
   * nothing. A non-string extra reads as null and fails validation.
   */
  fun capture(intent: Intent?) {
    val current = intent ?: return
    val keys = setOf("schemaVersion", "bindingId", "notificationId", "deliveryId")
    val data = try {
      keys.mapNotNull { key -> if (current.hasExtra(key)) key to current.getStringExtra(key) else null }.toMap()
    } catch (_: Exception) {
      return
    }
    // Consume only intents carrying a valid routing payload.
    val payload = HonorPushState.payload(data)
    if (payload != null) {
      keys.forEach { current.removeExtra(it) }
      emit(mapOf("kind" to "OPEN", "payload" to payload), buffer = true)
    }
  }

  fun start(context: Context, consent: Boolean, finish: (String?) -> Unit) {
    if (!consent || !configured(context) || !permitted(context)) return finish("PUSH_UNAVAILABLE")
    // A stop that has not finished (revokePending or shutdownRequired still stored), or any SDK
    // operation in flight, blocks a new start.
    if (pending || operations.busy || preferences(context).getBoolean("revokePending", false) || preferences(context).getBoolean("shutdownRequired", false)) {
      return finish("PUSH_STOP_PENDING")
    }
    if (state.enabled) return finish(null)

    // Publish durable consent only after local gates prove immediate work.
    if (!preferences(context).edit().putBoolean("consented", true).commit()) return finish("PUSH_PREFERENCE_FAILED")
    // begin increments the epoch; each callback below compares against this generation, so a stop
    // during registration turns the result into PUSH_CANCELLED.
    val generation = state.begin()
    pending = true
    try {
      component(context, true)
      init(context)
    } catch (_: Exception) {
      state.retire()
      pending = false
      return finish("PUSH_REGISTRATION_FAILED")
    }
    // Two chained SDK calls run here: token fetch, then notification center. pending is cleared on
    // every exit path of either callback.
    call<String>(context, { client().getPushToken(it) }) { token, error ->
      if (!state.current(generation)) {
        pending = false
        return@call finish("PUSH_CANCELLED")
      }
      if (error != null || !state.accept(generation, token)) {
        state.retire()
        pending = false
        component(context, false)
        return@call finish("PUSH_REGISTRATION_FAILED")
      }
      call<Void>(context, { client().turnOnNotificationCenter(it) }) { _, failure ->
        pending = false
        if (!state.current(generation)) return@call finish("PUSH_CANCELLED")
        if (failure != null) {
          state.retire()
          component(context, false)
          finish("PUSH_REGISTRATION_FAILED")
          return@call
        }
        // call stored shutdownRequired before each request; removing it after both succeed records
        // that no shutdown is owed.
        if (!preferences(context).edit().remove("shutdownRequired").commit()) {
          state.retire()
          return@call finish("PUSH_PREFERENCE_FAILED")
        }
        finish(null)
      }
    }
  }

  /**
   * Returns null when push is off or notifications are disabled. A failed refresh or preference
   * write retires the state, disables the component and emits REGISTRATION_FAILED, which reaches
   * only a live listener.
   */
  fun token(context: Context, finish: (String?) -> Unit) {
    if (!state.enabled || !permitted(context)) return finish(null)
    // Captured before the request so a stop or restart during it makes the callback return null.
    val generation = state.epoch
    // While a refresh or another SDK call is in flight, callers get the cached token, possibly
    // null, instead of waiting.
    if (refreshFlight || operations.busy) return finish(state.token)
    refreshFlight = true
    call<String>(context, { client().getPushToken(it) }) { token, error ->
      refreshFlight = false
      if (!state.current(generation)) return@call finish(null)
      if (error != null || !state.accept(generation, token)) {
        state.retire()
        component(context, false)
        finish(null)
        emit(mapOf("kind" to "REGISTRATION_FAILED"))
        return@call
      }
      if (!preferences(context).edit().remove("shutdownRequired").commit()) {
        state.retire()
        component(context, false)
        finish(null)
        emit(mapOf("kind" to "REGISTRATION_FAILED"))
        return@call
      }
      finish(token)
    }
  }

  /**
   * Runs on the main looper, where call also delivers SDK results, and returns whether the post
   * was queued. It is skipped while start is pending, and only non-null tokens are emitted.
   */
  fun tokenChanged(context: Context): Boolean = main.post {
    if (!state.enabled || pending) return@post
    token(context) { next -> if (next != null) emit(mapOf("kind" to "TOKEN", "token" to next)) }
  }

  fun stop(context: Context, revoke: Boolean, finish: (String?) -> Unit) {
    // Retiring first makes every in-flight start or token callback see a stale generation.
    state.retire()
    clearEvents()
    component(context, false)
    if (!honorDevice()) return finish(null)
    val stored = preferences(context)
    val active = stored.getBoolean("consented", false)
    // A revoke recorded by an earlier, unfinished stop is carried forward even when this call
    // passes false.
    val requestedRevoke = revoke || stored.getBoolean("revokePending", false)
    if (!active && !stored.getBoolean("revokePending", false) && !stored.getBoolean("shutdownRequired", false)) return finish(null)
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

    // Durably choose between disable-only and full-revoke semantics before asking the SDK to act.
    if (requestedRevoke && !stored.edit().putBoolean("revokePending", true).commit()) return finish("PUSH_PREFERENCE_FAILED")
    // When busy, revokePending has already been committed, so a later stop still performs the
    // revoke.
    if (operations.busy) return finish("PUSH_STOP_PENDING")
    try {
      init(context)
    } catch (_: Exception) {
      return finish("PUSH_STOP_FAILED")
    }

    call<Void>(context, { client().turnOffNotificationCenter(it) }) { _, failure ->
      if (failure != null) return@call finish("PUSH_STOP_FAILED")
      // The disable-only path keeps consented, so only shutdownRequired is cleared.
      if (!requestedRevoke) {
        return@call finish(
          if (stored.edit().remove("shutdownRequired").commit()) null
          else "PUSH_PREFERENCE_FAILED"
        )
      }
      call<Void>(context, { client().deletePushToken(it) }) { _, deleteFailure ->
        if (deleteFailure != null) {
          finish("PUSH_STOP_FAILED")
          return@call
        }
        // All three keys are removed in one commit, so a failure leaves revokePending for a retry.
        if (!stored.edit()
            .remove("consented")
            .remove("revokePending")
            .remove("shutdownRequired")
            .commit()) return@call finish("PUSH_PREFERENCE_FAILED")
        finish(null)
      }
    }
  }

  /**
   * Wraps one SDK request and hands four lambdas to the operation gate. The first posts a
   * 20-second main-thread timeout that runs done and returns a canceller removing it. The second
   * starts the SDK request and reposts success or failure to the main looper. The third runs a
   * stop that revokes only if revokePending is stored. The fourth maps accepted to no error or
   * SDK_FAILED.
   */
  private fun <T> call(context: Context, operation: (HonorPushCallback<T>) -> Unit, finish: (T?, String?) -> Unit) {
    // Mark the native SDK as dirty before invocation. Killing before its callback
    // still leaves enough intent for the next process to retry shutdown.
    if (operations.busy) return finish(null, "SDK_BUSY")
    // If the flag cannot be committed, the SDK is never called.
    if (!preferences(context).edit().putBoolean("shutdownRequired", true).commit()) return finish(null, "PREFERENCE_FAILED")
    operations.run({ done ->
      val timeout = Runnable(done)
      main.postDelayed(timeout, 20_000)
      return@run { main.removeCallbacks(timeout) }
    }, { outcome ->
      operation(object : HonorPushCallback<T> {
        override fun onSuccess(value: T?) {
          main.post { outcome(value, true) }
        }
        override fun onFailure(code: Int, message: String?) {
          // The failure code and message are discarded; callers only see SDK_FAILED.
          main.post { outcome(null, false) }
        }
      })
    }, {
      stop(context, preferences(context).getBoolean("revokePending", false)) {}
    }, { result, accepted ->
      finish(result, if (accepted) null else "SDK_FAILED")
    })
  }
}
