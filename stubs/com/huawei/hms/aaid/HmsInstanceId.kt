// Stand-in for Huawei HMS's instance id: getToken / deleteToken block and throw on the main thread, as HMS
// rejects main-thread calls; the app id asked for must be the one set through AGConnectServicesConfig; the
// token is made on the device and kept in the app's SharedPreferences until deleteToken.
package com.huawei.hms.aaid

import android.content.Context
import android.os.Looper
import com.huawei.agconnect.config.AGConnectServicesConfig
import java.util.UUID

class HmsInstanceId private constructor(private val context: Context) {
  fun getToken(appId: String?, scope: String?): String = synchronized(HmsInstanceId::class.java) {
    val prefs = check(appId, scope)
    prefs.getString("token", null) ?: ("HW" + UUID.randomUUID().toString().replace("-", ""))
      .also { prefs.edit().putString("token", it).commit() }
  }

  fun deleteToken(appId: String?, scope: String?) = synchronized(HmsInstanceId::class.java) {
    check(appId, scope).edit().remove("token").commit()
    Unit
  }

  /**
   * These throw IllegalStateException and IllegalArgumentException, unlike HMS, whose getToken and
   * deleteToken throw ApiException.
   */
  private fun check(appId: String?, scope: String?): android.content.SharedPreferences {
    if (Looper.myLooper() == Looper.getMainLooper()) throw IllegalStateException("operation in MAIN thread prohibited")
    if (appId.isNullOrEmpty() || appId != AGConnectServicesConfig.fromContext(context).param("/client/app_id")) {
      throw IllegalArgumentException("app id mismatch")
    }
    if (scope != "HCM") throw IllegalArgumentException("bad scope")
    return context.getSharedPreferences("hms-push-sdk", Context.MODE_PRIVATE)
  }

  companion object {
    @JvmStatic
    fun getInstance(context: Context) = HmsInstanceId(context.applicationContext)
  }
}
