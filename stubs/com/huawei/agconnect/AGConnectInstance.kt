// Stand-in for Huawei AGConnect's SDK instance: initialize is called before push; the configuration it
// would read is what AGConnectServicesConfig holds.
package com.huawei.agconnect

import android.content.Context

abstract class AGConnectInstance {
  companion object {
    /**
     * Empty here, unlike AGConnect, which sets up its SDK instance.
     */
    @JvmStatic
    fun initialize(context: Context) {}
  }
}
