// Stand-in for the HONOR push SDK's messaging service base class: the app's subclass is told of a new token.
package com.hihonor.push.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Only onNewToken here; HONOR's base class also delivers data messages through onMessageReceived.
 */
abstract class HonorMessageService : Service() {
  open fun onNewToken(pushToken: String?) {}

  override fun onBind(intent: Intent?): IBinder? = null
}
