// Stand-in for Huawei HMS push's messaging service base class: the app's subclass is told of a new token,
// a token error and a data message.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class HmsMessageService : Service() {
  open fun onNewToken(token: String?) {}

  open fun onTokenError(error: Exception?) {}

  open fun onMessageReceived(message: RemoteMessage?) {}

  override fun onBind(intent: Intent?): IBinder? = null
}
