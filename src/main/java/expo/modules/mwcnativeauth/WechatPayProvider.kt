/*
 * Runs a WeChat payment through the WeChat open SDK and reports the result through a callback.
 * authorize checks the request's app id against the configured one, registers an IWXAPI, records
 * the attempt on this instance and in the class-wide current slot, then sends a PayReq. WeChat's
 * answer later arrives as an intent passed to handleIntent, which turns the PayResp into a status
 * and completes through finish. Because finish clears current first, each attempt completes at
 * most once.
 */
package expo.modules.mwcnativeauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

internal class WechatPayProvider : NativeAuthProvider {
  private class Attempt(
    val api: IWXAPI,
    val complete: (Map<String, String>?, String?) -> Unit,
  )

  private var owned: Attempt? = null

  /**
   * The app id must be "wx" followed by exactly 16 hex digits, 18 characters in all.
   */
  override fun available(context: Context) =
    metadata(context, "WECHAT_APP_ID").matches("wx[0-9a-fA-F]{16}".toRegex()) &&
      installed(context, "com.tencent.mm")

  override fun authorize(
    activity: Activity,
    request: Map<String, String>,
    complete: (Map<String, String>?, String?) -> Unit,
  ) {
    val appId = metadata(activity, "WECHAT_APP_ID")
    if (request["appId"] != appId) {
      complete(null, "NATIVE_PAY_CONFIG_MISMATCH")
      return
    }

    val api = WXAPIFactory.createWXAPI(activity.applicationContext, appId, true)
    if (!api.registerApp(appId) || !api.isWXAppInstalled) {
      api.detach()
      complete(null, "NATIVE_PAY_UNAVAILABLE")
      return
    }

    val attempt = Attempt(api, complete)
    owned = attempt
    // owned lets this instance cancel its own attempt, while current is shared by every instance,
    // so a newer authorize displaces an older pending attempt, whose complete then never runs.
    current = attempt
    val payRequest = PayReq().apply {
      this.appId = appId
      partnerId = request.getValue("partnerId")
      prepayId = request.getValue("prepayId")
      packageValue = request.getValue("packageValue")
      nonceStr = request.getValue("nonceStr")
      timeStamp = request.getValue("timeStamp")
      sign = request.getValue("sign")
    }
    if (!api.sendReq(payRequest)) finish(attempt, null, "NATIVE_PAY_FAILED")
  }

  override fun cancel() {
    owned?.let {
      if (current == it) current = null
      it.api.detach()
    }
    owned = null
  }

  companion object {
    // Payment attempt waiting for the WeChat callback intent.
    private var current: Attempt? = null

    private fun finish(attempt: Attempt, value: Map<String, String>?, error: String?) {
      // The identity check keeps completion one-shot: a repeated response, or one arriving after
      // cancel or a newer attempt, stops here.
      if (current !== attempt) return
      current = null
      attempt.api.detach()
      attempt.complete(value, error)
    }

    @JvmStatic
    fun handleIntent(context: Context, intent: Intent) {
      val attempt = current ?: return
      attempt.api.handleIntent(intent, object : IWXAPIEventHandler {
        override fun onReq(request: BaseReq) = Unit

        override fun onResp(response: BaseResp) {
          // Every PayResp outcome, even a failure, is reported as a status value with a null
          // error.
          if (current !== attempt || response !is PayResp) return
          val status = when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> "RETURNED"
            BaseResp.ErrCode.ERR_USER_CANCEL -> "CANCELLED"
            else -> "FAILED"
          }
          finish(attempt, mapOf("status" to status), null)
        }
      })
    }
  }
}
