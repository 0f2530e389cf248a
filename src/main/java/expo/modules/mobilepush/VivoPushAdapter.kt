/*
 * Adapts vivo's PushClient. register and unregister both initialise the client and then turn push
 * on or off. Registration then chains into the registration ID lookup, and unregistration chains
 * into deleting that ID. Every outcome reaches finish as a token and a success flag. token queries
 * the ID asynchronously through a listener and does not initialise the client itself.
 */
package expo.modules.mobilepush

import android.content.Context
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener

internal class VivoPushAdapter : OemPushAdapter {
    private fun initialize(context: Context): PushClient {
        val client = PushClient.getInstance(context)
        // The privacy statement is marked as agreed on every initialisation.
        client.initialize(PushConfig.Builder().agreePrivacyStatement(true).build())
        return client
    }

    override fun register(
        context: Context,
        config: Map<String, String>,
        finish: (String?, Boolean) -> Unit
    ) {
        val client = initialize(context)
        if (!client.isSupport) {
            finish(null, false)
            return
        }

        // A state of 0 is treated as success, and only then is the ID fetched. That fetch reuses
        // the same finish, so the caller gets the regId rather than the turnOnPush state.
        client.turnOnPush { state ->
            if (state == 0) {
                token(context, finish)
            } else {
                finish(null, false)
            }
        }
    }

    override fun token(context: Context, finish: (String?, Boolean) -> Unit) {
        PushClient.getInstance(context).getRegId(object : IPushQueryActionListener {
            override fun onSuccess(regId: String?) {
                // Only a null regId counts as failure here. An empty string is reported as
                // success, unlike the empty-string checks in the OPPO and Xiaomi token methods.
                finish(regId, regId != null)
            }

            override fun onFail(error: Int?) {
                finish(null, false)
            }
        })
    }

    override fun unregister(
        context: Context,
        config: Map<String, String>,
        finish: (String?, Boolean) -> Unit
    ) {
        val client = initialize(context)
        // deleteRegid runs only after turnOffPush reports 0. Any other state finishes with failure
        // and skips the deletion.
        client.turnOffPush { state ->
            if (state != 0) {
                finish(null, false)
                return@turnOffPush
            }
            // Unregistration always reports a null token. Success depends only on deleteRegid
            // returning 0.
            client.deleteRegid { deleted -> finish(null, deleted == 0) }
        }
    }
}
