// Stand-in for the Meizu push SDK's PushManager: a push id made on the device and kept in the app's
// SharedPreferences; register / unregister results reach the app's MzPushMessageReceiver by broadcast.
package com.meizu.cloud.pushsdk

import android.content.Context
import android.content.Intent
import java.util.UUID

object PushManager {
    /** Test-only switch: when set, register and unregister answer code "110000" (failure). */
    @JvmField var testFailure = false

    private fun prefs(context: Context) = context.getSharedPreferences("meizu_push", Context.MODE_PRIVATE)

    private fun answer(context: Context, action: String, appId: String) = Intent(action)
        .setPackage(context.packageName).putExtra("appId", appId).putExtra("code", if (testFailure) "110000" else "200")

    fun register(context: Context, appId: String, appKey: String) {
        val pushId = if (testFailure) null else getPushId(context)
            ?: ("mz" + UUID.randomUUID().toString().replace("-", "")).also { prefs(context).edit().putString("pushId", it).apply() }
        context.sendBroadcast(answer(context, MzPushMessageReceiver.REGISTER_FEEDBACK, appId).putExtra("pushId", pushId))
    }

    fun unRegister(context: Context, appId: String, appKey: String) {
        if (!testFailure) prefs(context).edit().remove("pushId").apply()
        context.sendBroadcast(answer(context, MzPushMessageReceiver.UNREGISTER_FEEDBACK, appId).putExtra("success", !testFailure))
    }

    fun getPushId(context: Context): String? = prefs(context).getString("pushId", null)
}
