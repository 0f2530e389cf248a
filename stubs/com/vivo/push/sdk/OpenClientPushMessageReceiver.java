// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver: turns the SDK's broadcasts to the app's
// manifest-declared receiver into the callbacks: "regId" -> onReceiveRegId; otherwise a notification whose
// "params" Bundle becomes the message params, onNotificationMessageClicked when "clicked" is true, else
// onForegroundMessageArrived.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.vivo.push.model.UPSNotificationMessage;
import java.util.HashMap;
import java.util.Map;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("regId")) {
            onReceiveRegId(context, intent.getStringExtra("regId"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        Bundle bundle = intent.getBundleExtra("params");
        if (bundle != null) for (String key : bundle.keySet()) params.put(key, bundle.getString(key));
        UPSNotificationMessage message = new UPSNotificationMessage(params);
        if (intent.getBooleanExtra("clicked", false)) onNotificationMessageClicked(context, message);
        else onForegroundMessageArrived(message);
    }

    public void onReceiveRegId(Context context, String regId) {}
    public void onForegroundMessageArrived(UPSNotificationMessage message) {}
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {}
}
