// Stand-in for the Xiaomi push SDK's MiPushClient: a reg id made on the device and kept in the app's
// SharedPreferences; register / unregister results reach the app's PushMessageReceiver by broadcast.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import java.util.UUID

object MiPushClient {
    /** Test-only switch: when set, register and unregister answer with a failure result code. */
    @JvmField var testFailure = false

    private fun prefs(context: Context) = context.getSharedPreferences("mipush", Context.MODE_PRIVATE)

    fun registerPush(context: Context, appId: String, appKey: String, configuration: PushConfiguration) {
        val token = if (testFailure) null else getRegId(context)
            ?: ("mi" + UUID.randomUUID().toString().replace("-", "")).also { prefs(context).edit().putString("regId", it).apply() }
        answer(context, "register", token)
    }

    fun getRegId(context: Context): String? = prefs(context).getString("regId", null)

    fun unregisterPush(context: Context) {
        if (!testFailure) prefs(context).edit().remove("regId").apply()
        answer(context, "unregister", null)
    }

    private fun answer(context: Context, command: String, argument: String?) = context.sendBroadcast(
        Intent(PushMessageReceiver.RECEIVE_MESSAGE).setPackage(context.packageName)
            .putExtra("command", command)
            .putExtra("resultCode", if (testFailure) 70000001L else 0L)
            .putExtra("arguments", listOfNotNull(argument).toTypedArray())
    )
}
