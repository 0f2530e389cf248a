/*
 * Adapts MiPush, whose register and unregister results arrive later in XiaomiPushReceiver rather
 * than in a listener passed to the call. Each request therefore parks its finish in a companion
 * field. The receiver completes that callback through registration or unregistration. Both methods
 * clear the field before invoking it, so each parked callback runs at most once.
 */
package expo.modules.mobilepush

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.PushConfiguration

internal class XiaomiPushAdapter : OemPushAdapter {
    override fun register(
        context: Context,
        config: Map<String, String>,
        finish: (String?, Boolean) -> Unit
    ) {
        // The callback is parked before registerPush is called. A second register before any
        // result replaces the first finish, which then never runs.
        registered = finish
        try {
            val configuration = PushConfiguration.PushConfigurationBuilder()
                .openHmsPush(false)
                .openFCMPush(false)
                .openCOSPush(false)
                .openFTOSPush(false)
                .build()
            MiPushClient.registerPush(
                context,
                config.getValue("appId"),
                config.getValue("appKey"),
                configuration
            )
        } catch (_: Exception) {
            // Any exception, including getValue failing on a missing "appId" or "appKey",
            // completes the pending callback with failure. It goes through the same path the
            // receiver uses.
            registration(null, false)
        }
    }

    override fun token(context: Context, finish: (String?, Boolean) -> Unit) {
        val token = MiPushClient.getRegId(context)
        finish(token, !token.isNullOrEmpty())
    }

    override fun unregister(
        context: Context,
        config: Map<String, String>,
        finish: (String?, Boolean) -> Unit
    ) {
        // Parked the same way as registration; an earlier pending unregister callback is
        // overwritten.
        unregistered = finish
        try {
            MiPushClient.unregisterPush(context)
        } catch (_: Exception) {
            unregistration(false)
        }
    }

    companion object {
        // Pending callbacks, completed once by the receiver's command results.
        private var registered: ((String?, Boolean) -> Unit)? = null
        private var unregistered: ((String?, Boolean) -> Unit)? = null

        /**
         * Synchronized on the companion, the read and clear happen together. A repeated result
         * then finds null and invokes nothing.
         */
        @Synchronized
        fun registration(token: String?, success: Boolean) {
            val pending = registered
            registered = null
            pending?.invoke(token, success)
        }

        @Synchronized
        fun unregistration(success: Boolean) {
            val pending = unregistered
            unregistered = null
            // Unregistration always reports a null token.
            pending?.invoke(null, success)
        }
    }
}
