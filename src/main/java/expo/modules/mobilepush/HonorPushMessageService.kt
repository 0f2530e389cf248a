package expo.modules.mobilepush

import com.hihonor.push.sdk.HonorMessageService

/** Native SDK callback for HONOR token replacement. */
class HonorPushMessageService : HonorMessageService() {
    /**
     * The new token value is ignored; only the context is passed on.
     */
    override fun onNewToken(pushToken: String?) {
        HonorPushRuntime.tokenChanged(applicationContext)
    }
}
