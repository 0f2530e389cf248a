/*
 * Drives the push SDK of the device's vendor, chosen from manufacturer and brand. start checks
 * consent, configuration and notification permission, saves the client configuration, enables the
 * vendor's manifest components and registers through the adapter. Every vendor call goes through
 * call, which first persists shutdownRequired and runs under the operation gate with a 20-second
 * timeout, so a call that never finished can be unregistered later by stop. Epochs from
 * HonorPushState tie each asynchronous answer to the request that issued it. Vendor callbacks are
 * posted to the main thread and emitted to the listener; opens are buffered while no listener is
 * set.
 */
package expo.modules.mobilepush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

internal object OemPushRuntime {
  /**
   * Vendor answers, timeouts and incoming messages are posted through this handler.
   */
  private val main = Handler(Looper.getMainLooper())
  private val state = HonorPushState()
  /**
   * While busy, start reports PUSH_STOP_PENDING, token returns the cached token, and stop leaves
   * unregistering for later.
   */
  private val operations = HonorPushOperationGate()
  private val events = OemPushEventBuffer()
  /**
   * Filled by selected on first use, so one adapter instance serves the whole process.
   */
  private var adapter: OemPushAdapter? = null
  private var listener: ((Map<String, Any?>) -> Unit)? = null
  /**
   * Set once start has passed its checks and is passed to OemPushPolicy.shouldStopVendor, so stop
   * can tell whether this process began a registration.
   */
  private var processStarted = false

  /**
   * HONOR is mapped to null, so this runtime never drives those devices; every vendor comparison
   * below uses this value.
   */
  fun provider() =
    OemPushPolicy.provider(Build.MANUFACTURER, Build.BRAND)?.takeIf { it != "HONOR" }

  private fun prefs(context: Context) =
    context.getSharedPreferences("mwc-oem-push-v1", Context.MODE_PRIVATE)

  /**
   * Keeps meta-data keys that begin with mwc.push.<provider>. and strips that prefix, so
   * mwc.push.OPPO.appKey becomes appKey; any lookup failure yields an empty map.
   */
  private fun values(context: Context): Map<String, String> {
    return try {
      val metadata = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
      val prefix = "mwc.push.${provider()}."
      metadata?.keySet()
        ?.filter { it.startsWith(prefix) }
        ?.associate { it.removePrefix(prefix) to metadata.get(it).toString() }
        ?: emptyMap()
    } catch (_: Exception) {
      emptyMap()
    }
  }

  /**
   * Reloads the configuration saved by start for unregistering. It returns empty when the saved
   * provider differs, the JSON is longer than 4096 characters, parsing fails, or the policy
   * rejects the values.
   */
  private fun shutdownValues(context: Context): Map<String, String> {
    val saved = prefs(context)
    if (saved.getString("provider", null) != provider()) return emptyMap()
    return try {
      val body = saved.getString("clientConfiguration", null) ?: return emptyMap()
      if (body.length > 4096) return emptyMap()
      val json = JSONObject(body)
      val values = json.keys().asSequence().associateWith { json.getString(it) }
      if (OemPushPolicy.configured(provider(), values)) values else emptyMap()
    } catch (_: Exception) {
      emptyMap()
    }
  }

  fun configured(context: Context) =
    (provider() != "XIAOMI" || OemPushSdkRegistry.xiaomiAvailable) &&
      OemPushPolicy.configured(provider(), values(context))

  private fun allowed(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()

  /**
   * Throws for any provider without an adapter, including null.
   */
  private fun selected(): OemPushAdapter {
    adapter?.let { return it }
    val selected = when (provider()) {
      "XIAOMI" -> checkNotNull(OemPushSdkRegistry.xiaomiAdapter()) { "Xiaomi SDK unavailable" }
      "OPPO" -> OppoPushAdapter()
      "VIVO" -> VivoPushAdapter()
      "MEIZU" -> MeizuPushAdapter()
      "HUAWEI" -> HuaweiPushAdapter()
      else -> throw IllegalStateException("Unsupported device")
    }
    adapter = selected
    return selected
  }

  /**
   * Turns the vendor's receivers and services on or off as a group; DONT_KILL_APP keeps the
   * process alive, and names missing from the manifest throw IllegalArgumentException and are
   * skipped one by one.
   */
  private fun components(context: Context, enabled: Boolean) {
    val names = when (provider()) {
      "XIAOMI" -> listOf(
        "expo.modules.mobilepush.XiaomiPushReceiver",
        "com.xiaomi.mipush.sdk.PushMessageHandler",
        "com.xiaomi.mipush.sdk.MessageHandleService",
        "com.xiaomi.push.service.XMPushService",
        "com.xiaomi.push.service.XMJobService",
        "com.xiaomi.mipush.sdk.NotificationClickedActivity",
        "com.xiaomi.push.service.receivers.PingReceiver"
      )
      "OPPO" -> listOf(
        OppoPushMessageService::class.java.name,
        OppoCompatPushMessageService::class.java.name
      )
      "VIVO" -> listOf(
        VivoPushReceiver::class.java.name,
        "com.vivo.push.sdk.service.CommandClientService"
      )
      "MEIZU" -> listOf(
        MeizuPushReceiver::class.java.name,
        "com.meizu.cloud.pushsdk.MzPushSystemReceiver"
      )
      "HUAWEI" -> listOf(
        HuaweiPushMessageService::class.java.name,
        "com.huawei.hms.support.api.push.PushProvider",
        "com.huawei.hms.support.api.push.service.HmsMsgService",
        "com.huawei.hms.support.api.push.PushReceiver",
        "com.huawei.hms.support.api.push.PushMsgReceiver"
      )
      else -> emptyList()
    }
    names.forEach {
      try {
        context.packageManager.setComponentEnabledSetting(
          ComponentName(context.packageName, it),
          if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
          else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP
        )
      } catch (_: IllegalArgumentException) {
      }
    }
  }

  private fun createChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // The configured id is used only if it has 1 to 100 letters, digits, underscores, dots or
    // hyphens; anything else falls back to the default id.
    val configured = values(context)["channelId"]
      ?.takeIf { it.matches(Regex("[a-zA-Z0-9_.-]{1,100}")) }
    val channel = NotificationChannel(
      configured ?: "mwc_chat_v1",
      "聊天消息",
      NotificationManager.IMPORTANCE_HIGH
    )
    channel.enableVibration(true)
    val soundId = context.resources.getIdentifier(
      "notification_du_du_duang",
      "raw",
      context.packageName
    )
    // getIdentifier returns 0 when the raw resource isn't packaged, and the channel then keeps its
    // default sound.
    if (soundId != 0) {
      channel.setSound(
        Uri.parse("android.resource://${context.packageName}/$soundId"),
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      )
    }
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(channel)
  }

  @Synchronized
  fun observe(callback: ((Map<String, Any?>) -> Unit)?) {
    listener = callback
  }

  @Synchronized
  fun drain() = events.drain()

  /**
   * Every event goes to a listener if one is set; otherwise only events marked buffer are kept and
   * the rest are dropped.
   */
  @Synchronized
  private fun emit(event: Map<String, Any>, buffer: Boolean = false) {
    listener?.let { it(event); return }
    if (buffer) events.add(event)
  }

  /**
   * Reads just the three payload keys from the extras; any exception while reading counts as no
   * payload.
   */
  fun payload(intent: Intent?): Map<String, String>? {
    if (intent == null) return null
    return try {
      payload(listOf("schemaVersion", "bindingId", "deliveryId").mapNotNull { key ->
        intent.getStringExtra(key)?.let { key to it }
      }.toMap())
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Only payloads accepted by HonorPushState.payload that carry schemaVersion "2" pass.
   */
  fun payload(values: Map<String, *>): Map<String, String>? =
    HonorPushState.payload(values)?.takeIf { it["schemaVersion"] == "2" }

  fun payload(json: String?): Map<String, String>? {
    return try {
      // Oversized or missing JSON is rejected before it is parsed.
      if (json == null || json.length > 2048) return null
      val value = JSONObject(json)
      payload(value.keys().asSequence().associateWith { value.get(it) })
    } catch (_: Exception) {
      null
    }
  }

  fun capture(intent: Intent?) {
    val value = payload(intent) ?: return
    // Removing the extras keeps the same intent from being reported as OPEN twice.
    value.keys.forEach { intent?.removeExtra(it) }
    emit(mapOf("kind" to "OPEN", "payload" to value), true)
  }

  /**
   * Messages from another vendor's components are ignored; clicks are delivered and buffered even
   * while push is disabled, plain receipts only while it is enabled.
   */
  fun received(vendor: String, payload: Map<String, String>?, clicked: Boolean) = main.post {
    if (vendor == provider() && payload != null && (clicked || state.enabled)) {
      emit(mapOf("kind" to if (clicked) "OPEN" else "RECEIVED", "payload" to payload), clicked)
    }
  }

  /**
   * The new value only triggers a token refresh, and the token accepted there is what gets
   * emitted; nothing happens while an operation is busy.
   */
  fun tokenChanged(context: Context, vendor: String, value: String?) = main.post {
    if (vendor == provider() && state.enabled && !operations.busy &&
      HonorPushState.validToken(value)
    ) {
      token(context.applicationContext) { current ->
        current?.let { emit(mapOf("kind" to "TOKEN", "token" to it)) }
      }
    }
  }

  fun start(context: Context, consent: Boolean, finish: (String?) -> Unit) {
    if (!consent || !configured(context) || !allowed(context)) {
      finish("PUSH_UNAVAILABLE")
      return
    }
    val saved = prefs(context)
    if (operations.busy || saved.getBoolean("shutdownRequired", false)) {
      finish("PUSH_STOP_PENDING")
      return
    }
    if (state.enabled) {
      finish(null)
      return
    }
    // Saving provider and configuration first lets shutdownValues unregister with the same
    // settings later; commit writes synchronously and reports failure.
    if (!saved.edit()
        .putBoolean("consented", true)
        .putString("provider", provider())
        .putString("clientConfiguration", JSONObject(values(context)).toString())
        .commit()
    ) {
      finish("PUSH_PREFERENCE_FAILED")
      return
    }
    processStarted = true
    val epoch = state.begin()
    createChannel(context)
    components(context, true)
    call(context, { selected().register(context, values(context), it) }) { token, accepted ->
      if (!state.current(epoch)) {
        stop(context, false) {}
        finish("PUSH_CANCELLED")
      } else if (accepted && state.accept(epoch, token)) {
        // Clearing the flag set by call marks the registration as complete; if the write fails,
        // push is disabled again.
        if (!prefs(context).edit().remove("shutdownRequired").commit()) {
          state.retire()
          finish("PUSH_PREFERENCE_FAILED")
        } else {
          finish(null)
        }
      } else {
        // A refused or unaccepted registration disables push and its components.
        state.retire()
        components(context, false)
        finish("PUSH_REGISTRATION_FAILED")
      }
    }
  }

  /**
   * Returns null while push is disabled or notifications are blocked; otherwise asks the vendor
   * again, and a refusal disables push and emits REGISTRATION_FAILED.
   */
  fun token(context: Context, finish: (String?) -> Unit) {
    if (!state.enabled || !allowed(context)) {
      finish(null)
      return
    }
    if (operations.busy) {
      finish(state.token)
      return
    }
    val epoch = state.epoch
    call(context, { selected().token(context, it) }) { token, accepted ->
      if (!state.current(epoch)) finish(null)
      else if (accepted && state.accept(epoch, token)) {
        if (!prefs(context).edit().remove("shutdownRequired").commit()) {
          state.retire()
          finish(null)
        } else finish(token)
      } else {
        state.retire()
        components(context, false)
        emit(mapOf("kind" to "REGISTRATION_FAILED"))
        finish(null)
      }
    }
  }

  fun stop(context: Context, revoke: Boolean, finish: (String?) -> Unit) {
    val saved = prefs(context)
    val consented = saved.getBoolean("consented", false)
    // When the user consented and the policy says not to stop the vendor, only local state,
    // buffered events and components are shut down, and the vendor registration stays.
    val keepRegistration = consented && !OemPushPolicy.shouldStopVendor(
      processStarted,
      revoke,
      saved.getBoolean("shutdownRequired", false),
      configured(context)
    )
    state.retire()
    // Uses the same lock as emit and drain.
    synchronized(this) { events.stop(keepRegistration) }
    components(context, false)
    val vendor = provider()
    if (vendor == null || !consented) {
      finish(null)
      return
    }
    if (keepRegistration) {
      finish(null)
      return
    }
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancelAll()
    if (operations.busy) {
      // shutdownRequired stays set, so a later stop can still unregister.
      finish("PUSH_STOP_PENDING")
      return
    }
    val values = shutdownValues(context)
    if (values.isEmpty()) {
      components(context, false)
      finish("PUSH_STOP_FAILED")
      return
    }
    // Components are enabled only while the unregister call runs and are disabled again when it
    // answers.
    components(context, true)
    call(context, { selected().unregister(context, values, it) }) { _, accepted ->
      components(context, false)
      if (!accepted) finish("PUSH_STOP_FAILED")
      else {
        // On success every saved key is removed, so a later stop finds no consent.
        finish(
          if (!prefs(context).edit()
              .remove("shutdownRequired")
              .remove("consented")
              .remove("provider")
              .remove("clientConfiguration")
              .commit()
          ) "PUSH_PREFERENCE_FAILED" else null
        )
      }
    }
  }

  /**
   * Persisting shutdownRequired before any vendor call means that, if the call never completes,
   * start is blocked and stop still unregisters. The gate receives a timeout installer that
   * returns its canceller, the operation with its answer posted to the main thread, a stop with
   * revoke, and finish.
   */
  private fun call(
    context: Context,
    operation: ((String?, Boolean) -> Unit) -> Unit,
    finish: (String?, Boolean) -> Unit
  ) {
    // If the flag can't be saved, the vendor is never called and the result is a refusal.
    if (!prefs(context).edit().putBoolean("shutdownRequired", true).commit()) {
      finish(null, false)
      return
    }
    operations.run({ complete ->
      // Expires the operation if the vendor SDK doesn't answer within 20 seconds.
      val timeout = Runnable { complete() }
      main.postDelayed(timeout, 20_000)
      // The returned lambda cancels the pending timeout once the operation completes.
      return@run { main.removeCallbacks(timeout) }
    }, { complete -> operation { token, accepted -> main.post { complete(token, accepted) } } },
      { stop(context, true) {} },
      finish
    )
  }
}
