// Stand-in for the OPPO (HeyTap) push SDK's HeytapPushManager: a register id made on the device and kept in
// the app's SharedPreferences; results reach the ICallBackResultService later on the main thread.
package com.heytap.msp.push

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.heytap.msp.push.callback.ICallBackResultService
import org.json.JSONObject
import java.util.UUID

object HeytapPushManager {
    /** Test-only switch: when set, register and unregister answer through onError. */
    @JvmField var testFailure = false

    // getRegisterID takes no context, so the last one handed in is kept.
    private var context: Context? = null

    private fun prefs() = context!!.getSharedPreferences("heytap_push", Context.MODE_PRIVATE)

    private fun later(body: () -> Unit) {
        Handler(Looper.getMainLooper()).post(body)
    }

    fun init(context: Context, debug: Boolean) {
        // debug is ignored here; the real SDK uses it to turn on its logging.
        this.context = context.applicationContext
    }

    fun isSupportPush(context: Context) =
        listOf(Build.MANUFACTURER, Build.BRAND).any { it.uppercase() in setOf("OPPO", "ONEPLUS", "REALME") }

    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
        // appKey and appSecret are ignored here; the real SDK registers with them at the push
        // server.
        init(context, false)
        if (testFailure) return later { callback.onError(-1, "register failed", context.packageName, null) }
        val token = getRegisterID()
            ?: ("op" + UUID.randomUUID().toString().replace("-", "")).also { prefs().edit().putString("registerId", it).apply() }
        later { callback.onRegister(0, token, context.packageName, null) }
    }

    fun getRegisterID(): String? = context?.let { prefs().getString("registerId", null) }

    fun unRegister(context: Context, appKey: String, appSecret: String, extra: JSONObject, callback: ICallBackResultService) {
        init(context, false)
        if (testFailure) return later { callback.onError(-1, "unregister failed", context.packageName, null) }
        prefs().edit().remove("registerId").apply()
        later { callback.onUnRegister(0, context.packageName, null) }
    }
}
