// Stand-in for the Xiaomi push SDK's PushMessageReceiver: turns the SDK's broadcasts to the app's
// manifest-declared receiver into the callbacks. RECEIVE_MESSAGE with "command" is a command result
// (register -> onReceiveRegisterResult, else onCommandResult); with "content" / "extra" (a Bundle) it is a
// message, clicked when "clicked" is true, else pass-through; MESSAGE_ARRIVED is an arrived notification.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            String[] arguments = intent.getStringArrayExtra("arguments");
            MiPushCommandMessage message = new MiPushCommandMessage(command,
                    arguments == null ? null : Arrays.asList(arguments), intent.getLongExtra("resultCode", -1L));
            if (command.equals("register")) onReceiveRegisterResult(context, message);
            else onCommandResult(context, message);
            return;
        }
        Map<String, String> extra = new HashMap<>();
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) for (String key : bundle.keySet()) extra.put(key, bundle.getString(key));
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"), extra);
        if (MESSAGE_ARRIVED.equals(intent.getAction())) onNotificationMessageArrived(context, message);
        else if (intent.getBooleanExtra("clicked", false)) onNotificationMessageClicked(context, message);
        else onReceivePassThroughMessage(context, message);
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {}
    public void onCommandResult(Context context, MiPushCommandMessage message) {}
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {}
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {}
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {}
}
