/*
 * Sends every push call either to the HONOR runtime or to the generic OEM runtime. The choice
 * depends on whether OemPushPolicy names the device's manufacturer and brand as "HONOR". Each
 * public method re-checks that choice and passes its arguments and finish callback through
 * unchanged. Only configuration builds a result of its own, as a summary map.
 */
package expo.modules.mobilepush

import android.content.Context
import android.content.Intent
import android.os.Build

object AndroidPushRuntime {
    /**
     * This is a getter, not a stored value, so the policy lookup runs again on each access.
     */
    private val honor: Boolean
        get() = OemPushPolicy.provider(Build.MANUFACTURER, Build.BRAND) == "HONOR"

    fun configuration(context: Context): Map<String, Any?> {
        val configured = if (honor) HonorPushRuntime.configured(context) else OemPushRuntime.configured(context)
        // For example, a non-HONOR device that is not configured reports "MWC-OEM-1" as sdkVersion
        // and null as provider. When the OEM runtime is configured, the provider comes from
        // OemPushRuntime.provider().
        return mapOf(
            "configured" to configured,
            "platform" to "ANDROID",
            "sdkVersion" to if (honor) HonorPushRuntime.SDK_VERSION else "MWC-OEM-1",
            "provider" to if (!configured) null else if (honor) "HONOR" else OemPushRuntime.provider()
        )
    }

    fun observe(callback: ((Map<String, Any?>) -> Unit)?) {
        if (honor) HonorPushRuntime.observe(callback) else OemPushRuntime.observe(callback)
    }

    fun capture(intent: Intent?) {
        if (honor) HonorPushRuntime.capture(intent) else OemPushRuntime.capture(intent)
    }

    fun drain(): List<Map<String, Any?>> =
        if (honor) HonorPushRuntime.drain() else OemPushRuntime.drain()

    fun start(context: Context, consent: Boolean, finish: (String?) -> Unit) {
        if (honor) HonorPushRuntime.start(context, consent, finish) else OemPushRuntime.start(context, consent, finish)
    }

    fun token(context: Context, finish: (String?) -> Unit) {
        if (honor) HonorPushRuntime.token(context, finish) else OemPushRuntime.token(context, finish)
    }

    fun stop(context: Context, revoke: Boolean, finish: (String?) -> Unit) {
        if (honor) HonorPushRuntime.stop(context, revoke, finish) else OemPushRuntime.stop(context, revoke, finish)
    }
}
