/*
 * Drives Meizu registration through PushManager, whose results arrive later via MeizuPushReceiver.
 * register and unregister park their finish callbacks in companion fields, and the receiver calls
 * registration or unregistration to fire each one once. The app id of the latest request is
 * remembered so the receiver can ignore statuses for any other app id.
 */
package expo.modules.mobilepush

import android.content.Context
import com.meizu.cloud.pushsdk.PushManager

class MeizuPushAdapter : OemPushAdapter {
  override fun register(
    context: Context,
    config: Map<String, String>,
    finish: (String?, Boolean) -> Unit
  ) {
    expectedAppId = config.getValue("appId")
    registered = finish
    try {
      PushManager.register(context, config.getValue("appId"), config.getValue("appKey"))
    } catch (e: Exception) {
      // A synchronous SDK failure goes through the same path as a receiver result, so the stored
      // callback is consumed and cannot fire a second time.
      registration(null, false)
    }
  }

  override fun unregister(
    context: Context,
    config: Map<String, String>,
    finish: (String?, Boolean) -> Unit
  ) {
    expectedAppId = config.getValue("appId")
    unregistered = finish
    try {
      PushManager.unRegister(context, config.getValue("appId"), config.getValue("appKey"))
    } catch (e: Exception) {
      // As with register, the pending callback is consumed here, so a later receiver status finds
      // nothing to invoke.
      unregistration(false)
    }
  }

  override fun token(context: Context, finish: (String?, Boolean) -> Unit) {
    // Reads the cached push id synchronously; a null or empty id is reported as failure.
    val value = PushManager.getPushId(context)
    finish(value, !value.isNullOrEmpty())
  }

  companion object {
    @Volatile private var expectedAppId: String? = null
    private var registered: ((String?, Boolean) -> Unit)? = null
    private var unregistered: ((String?, Boolean) -> Unit)? = null

    /**
     * A null id never matches, even before any request has set expectedAppId.
     */
    fun acceptsAppId(value: String?): Boolean = value != null && value == expectedAppId

    // The pending callback is cleared before it runs, so it fires at most once.
    @Synchronized
    fun registration(token: String?, success: Boolean) {
      val function = registered
      registered = null
      function?.invoke(token, success)
    }

    @Synchronized
    fun unregistration(success: Boolean) {
      val function = unregistered
      unregistered = null
      function?.invoke(null, success)
    }
  }
}
