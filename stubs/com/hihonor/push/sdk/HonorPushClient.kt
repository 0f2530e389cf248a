// Stand-in for the HONOR push SDK's client: push is supported only on a HONOR device (Build.MANUFACTURER
// or BRAND); the token is made on the device and kept in the app's SharedPreferences until deletePushToken;
// every answer reaches the callback later, posted to the main looper, as the SDK's does.
package com.hihonor.push.sdk

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

class HonorPushClient private constructor() {
  private var context: Context? = null
  private val main = Handler(Looper.getMainLooper())

  fun init(context: Context, autoInit: Boolean) {
    this.context = context.applicationContext
  }

  fun checkSupportHonorPush(context: Context) =
    Build.MANUFACTURER.equals("HONOR", true) || Build.BRAND.equals("HONOR", true)

  fun getPushToken(callback: HonorPushCallback<String>) = answer(callback) { prefs ->
    prefs.getString("token", null) ?: ("HN" + UUID.randomUUID().toString().replace("-", ""))
      .also { prefs.edit().putString("token", it).apply() }
  }

  fun turnOnNotificationCenter(callback: HonorPushCallback<Void>) =
    answer(callback) { it.edit().putBoolean("notificationCenter", true).apply(); null }

  fun turnOffNotificationCenter(callback: HonorPushCallback<Void>) =
    answer(callback) { it.edit().putBoolean("notificationCenter", false).apply(); null }

  fun deletePushToken(callback: HonorPushCallback<Void>) =
    answer(callback) { it.edit().remove("token").apply(); null }

  private fun <T> answer(callback: HonorPushCallback<T>, work: (android.content.SharedPreferences) -> T?) {
    val context = context
    main.post {
      when {
        context == null -> callback.onFailure(8002, "not initialized")
        !checkSupportHonorPush(context) -> callback.onFailure(8001, "device not supported")
        else -> callback.onSuccess(work(context.getSharedPreferences("honor-push-sdk", Context.MODE_PRIVATE)))
      }
    }
  }

  companion object {
    private val instance = HonorPushClient()

    @JvmStatic
    fun getInstance() = instance
  }
}
