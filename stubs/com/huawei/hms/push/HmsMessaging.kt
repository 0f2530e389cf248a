// Stand-in for Huawei HMS push messaging: auto-init and the push switch are kept in the app's
// SharedPreferences; turnOnPush / turnOffPush answer through a task whose complete listener runs later.
package com.huawei.hms.push

import android.content.Context
import com.huawei.hmf.tasks.Task

class HmsMessaging private constructor(private val context: Context) {
  private val prefs get() = context.getSharedPreferences("hms-push-sdk", Context.MODE_PRIVATE)

  fun setAutoInitEnabled(enabled: Boolean) {
    prefs.edit().putBoolean("autoInit", enabled).apply()
  }

  fun turnOnPush(): Task<Void> = Task(prefs.edit().putBoolean("push", true).commit())

  fun turnOffPush(): Task<Void> = Task(prefs.edit().putBoolean("push", false).commit())

  companion object {
    @JvmStatic
    fun getInstance(context: Context) = HmsMessaging(context.applicationContext)
  }
}
