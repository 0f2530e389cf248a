// Stand-in for the Meizu push SDK's MzPushMessageReceiver: turns the SDK's broadcasts to the app's
// manifest-declared receiver into the callbacks: REGISTER.FEEDBACK -> onRegisterStatus, UNREGISTER.FEEDBACK
// -> onUnRegisterStatus, MESSAGE with "message" -> onMessage (pass-through), else a notification with
// "selfDefineContentString", onNotificationClicked when "clicked" is true, else onNotificationArrived.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String UNREGISTER_FEEDBACK = "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String appId = intent.getStringExtra("appId");
        String code = intent.getStringExtra("code");
        if (REGISTER_FEEDBACK.equals(intent.getAction())) {
            onRegisterStatus(context, new RegisterStatus(appId, code, intent.getStringExtra("pushId")));
        } else if (UNREGISTER_FEEDBACK.equals(intent.getAction())) {
            onUnRegisterStatus(context, new UnRegisterStatus(appId, code, intent.getBooleanExtra("success", false)));
        } else if (intent.hasExtra("message")) {
            onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("platformExtra"));
        } else {
            MzPushMessage message = new MzPushMessage(intent.getStringExtra("selfDefineContentString"));
            if (intent.getBooleanExtra("clicked", false)) onNotificationClicked(context, message);
            else onNotificationArrived(context, message);
        }
    }

    public void onRegisterStatus(Context context, RegisterStatus status) {}
    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {}
    public void onNotificationClicked(Context context, MzPushMessage message) {}
    public void onNotificationArrived(Context context, MzPushMessage message) {}
    public void onMessage(Context context, String message, String platformExtra) {}
}
