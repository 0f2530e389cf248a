/*
 * Starts a WeChat login through the WeChat open SDK and returns the authorization code through a
 * callback. authorize checks the request's app id, registers an IWXAPI, stores an attempt that
 * carries the caller's state string, and sends a SendAuth request with the snsapi_userinfo scope.
 * The WeChat reply is an intent passed to handleIntent, which accepts only a SendAuth.Resp for the
 * attempt held in current whose state matches. finish clears current before detaching and calling
 * complete, so each attempt completes at most once.
 */
package expo.modules.mwcnativeauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

internal class WechatProvider : NativeAuthProvider {
  private class Attempt(
    val state: String,
    val api: IWXAPI,
    val complete: (Map<String, String>?, String?) -> Unit,
  )

  private var owned: Attempt? = null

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
      complete(null, "NATIVE_AUTH_CONFIG_MISMATCH")
      return
    }

    val api = WXAPIFactory.createWXAPI(activity.applicationContext, appId, true)
    if (!api.registerApp(appId) || !api.isWXAppInstalled) {
      api.detach()
      complete(null, "NATIVE_AUTH_UNAVAILABLE")
      return
    }

    // getValue throws when request has no "state" entry; the same string is sent to WeChat and
    // later compared against the response.
    val attempt = Attempt(request.getValue("state"), api, complete)
    owned = attempt
    current = attempt
    val authRequest = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      state = attempt.state
    }
    // current was just set to this attempt, so a rejected send completes immediately with
    // NATIVE_AUTH_FAILED.
    if (!api.sendReq(authRequest)) finish(attempt, null, "NATIVE_AUTH_FAILED")
  }

  override fun cancel() {
    owned?.let {
      // cancel detaches the api but never calls complete, so the caller receives no result for a
      // cancelled attempt.
      if (current == it) current = null
      it.api.detach()
    }
    owned = null
  }

  companion object {
    // Login attempt waiting for the WeChat callback intent.
    private var current: Attempt? = null

    private fun finish(attempt: Attempt, value: Map<String, String>?, error: String?) {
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
          if (current !== attempt || response !is SendAuth.Resp) return
          // Ignore responses that do not belong to this attempt.
          if (response.state != attempt.state) return
          // Success needs both ERR_OK and a non-blank code; an ERR_OK response with a blank code
          // falls through and reports NATIVE_AUTH_FAILED.
          if (response.errCode == BaseResp.ErrCode.ERR_OK && !response.code.isNullOrBlank()) {
            finish(attempt, mapOf("code" to response.code), null)
            return
          }
          val error = if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            "NATIVE_AUTH_CANCELLED"
          } else {
            "NATIVE_AUTH_FAILED"
          }
          finish(attempt, null, error)
        }
      })
    }
  }
}
