/*
 * Adapts the Heytap push SDK to the OemPushAdapter contract, using credentials from the config
 * map. register and unregister each call init first, then start an asynchronous request that
 * reports back through finish as a token and a success flag. Both requests get their listener from
 * callback, and its stopping flag decides which SDK event completes the request. token reads the
 * current register ID directly, with no listener.
 */
package expo.modules.mobilepush

import android.content.Context
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import org.json.JSONObject

internal class OppoPushAdapter : OemPushAdapter {
    override fun register(
        context: Context,
        config: Map<String, String>,
        finish: (String?, Boolean) -> Unit
    ) {
        // init runs before the support check. On a device without support, finish reports failure
        // with no token, and no registration is attempted.
        HeytapPushManager.init(context, false)
        if (!HeytapPushManager.isSupportPush(context)) {
            finish(null, false)
            return
        }

        // getValue throws if "appKey" or "appSecret" is missing from config, so the map must carry
        // both.
        HeytapPushManager.register(
            context,
            config.getValue("appKey"),
            config.getValue("appSecret"),
            callback(context, stopping = false, finish)
        )
    }

    override fun token(context: Context, finish: (String?, Boolean) -> Unit) {
        val token = HeytapPushManager.getRegisterID()
        // Success needs an ID that is neither null nor empty. An empty string is still passed
        // through, but it is reported as failure.
        finish(token, !token.isNullOrEmpty())
    }

    override fun unregister(
        context: Context,
        config: Map<String, String>,
        finish: (String?, Boolean) -> Unit
    ) {
        HeytapPushManager.init(context, false)
        HeytapPushManager.unRegister(
            context,
            config.getValue("appKey"),
            config.getValue("appSecret"),
            JSONObject(),
            callback(context, stopping = true, finish)
        )
    }

    /**
     * One listener type serves both requests. stopping makes onRegister do nothing during
     * unregistration and onUnRegister do nothing during registration. onError finishes either
     * request.
     */
    private fun callback(
        context: Context,
        stopping: Boolean,
        finish: (String?, Boolean) -> Unit
    ) = object : ICallBackResultService {
        override fun onRegister(
            code: Int,
            token: String?,
            packageName: String?,
            miniPackage: String?
        ) {
            if (!stopping) {
                // Success requires code 0, a packageName equal to this app's, and no miniPackage.
                // For example, code 0 with a different package name still passes the token but
                // reports false.
                finish(token, code == 0 && packageName == context.packageName && miniPackage.isNullOrEmpty())
            }
        }

        override fun onUnRegister(code: Int, packageName: String?, miniPackage: String?) {
            if (stopping) {
                finish(null, code == 0 && packageName == context.packageName && miniPackage.isNullOrEmpty())
            }
        }

        override fun onError(code: Int, message: String?, packageName: String?, miniPackage: String?) {
            finish(null, false)
        }

        // Status and push-time results are not used by this adapter, so they are dropped.
        override fun onGetNotificationStatus(code: Int, status: Int) {}
        override fun onGetPushStatus(code: Int, status: Int) {}
        override fun onSetPushTime(code: Int, result: String?) {}
    }
}
