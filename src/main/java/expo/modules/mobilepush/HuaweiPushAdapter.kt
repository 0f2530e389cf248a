/*
 * Implements OemPushAdapter on HMS. register and unregister set the app id, then turn push on or
 * off and fetch or delete the HCM token. Token fetches run on one shared single-thread executor.
 * The companion keeps only the newest token callback, so a request whose callback was replaced is
 * ignored, and the public settle lets another caller complete the pending request.
 */
package expo.modules.mobilepush

import android.content.Context

import com.huawei.agconnect.AGConnectInstance
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging

import java.util.concurrent.Executors

internal class HuaweiPushAdapter : OemPushAdapter {
  /**
   * Set by initialize; token reads it, so register or unregister must run first on the same
   * instance.
   */
  private var appId = ""

  override fun register(
    context: Context,
    config: Map<String, String>,
    finish: (String?, Boolean) -> Unit
  ) {
    initialize(context, config)
    HmsMessaging.getInstance(context).turnOnPush()
      .addOnCompleteListener { task ->
        if (!task.isSuccessful) finish(null, false)
        else token(context, finish)
      }
  }

  override fun token(context: Context, finish: (String?, Boolean) -> Unit) {
    // Replaces any earlier pending callback, which then can no longer be settled.
    synchronized(Companion) { pending = finish }
    worker.execute {
      try {
        val token = HmsInstanceId.getInstance(context).getToken(appId, "HCM")
        // A null or empty token leaves the callback pending for settle to complete.
        if (!token.isNullOrEmpty()) settleCurrent(finish, token, true)
      } catch (_: Exception) {
        settleCurrent(finish, null, false)
      }
    }
  }

  override fun unregister(
    context: Context,
    config: Map<String, String>,
    finish: (String?, Boolean) -> Unit
  ) {
    initialize(context, config)
    HmsMessaging.getInstance(context).turnOffPush()
      .addOnCompleteListener { if (!it.isSuccessful) finish(null, false) else worker.execute {
        try {
          HmsInstanceId.getInstance(context).deleteToken(appId, "HCM")
          finish(null, true)
        } catch (_: Exception) {
          finish(null, false)
        }
      } }
  }

  /**
   * config must contain appId, because getValue throws otherwise. Auto init is turned off before
   * any token request.
   */
  private fun initialize(context: Context, config: Map<String, String>) {
    appId = config.getValue("appId")
    AGConnectServicesConfig.fromContext(context)
      .setParam("/client/app_id", appId)
    AGConnectInstance.initialize(context)
    HmsMessaging.getInstance(context).setAutoInitEnabled(false)
  }

  companion object {
    private val worker = Executors.newSingleThreadExecutor()
    private var pending: ((String?, Boolean) -> Unit)? = null

    @Synchronized
    fun settle(token: String?, success: Boolean) {
      val current = pending
      pending = null
      current?.invoke(token, success)
    }

    @Synchronized
    private fun settleCurrent(
      expected: ((String?, Boolean) -> Unit)?,
      token: String?,
      success: Boolean
    ) {
      // Reference equality: only the callback that started this request may settle, and a newer
      // token() call has replaced pending.
      if (pending === expected) settle(token, success)
    }
  }
}
