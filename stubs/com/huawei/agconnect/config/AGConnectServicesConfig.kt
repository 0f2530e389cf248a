// Stand-in for Huawei AGConnect's services configuration: parameters set here (e.g. /client/app_id) are
// kept for the process and read by the HMS stand-ins.
package com.huawei.agconnect.config

import android.content.Context

class AGConnectServicesConfig private constructor() {
  fun setParam(path: String, value: String) {
    params[path] = value
  }

  internal fun param(path: String): String? = params[path]

  companion object {
    private val params = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val instance = AGConnectServicesConfig()

    @JvmStatic
    fun fromContext(context: Context) = instance
  }
}
