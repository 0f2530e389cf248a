// Stand-in for the vivo push SDK's PushClient: a reg id made on the device and kept in the app's
// SharedPreferences; results reach the listeners later on the main thread, and a newly made reg id also
// reaches the app's OpenClientPushMessageReceiver by broadcast. Support is judged from the device maker.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.vivo.push.listener.IPushQueryActionListener;
import java.util.Locale;
import java.util.UUID;

public class PushClient {
    /** Test-only switch: when set, turnOnPush / turnOffPush answer state 1001 (failure). */
    public static boolean testFailure;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    private PushClient(Context context) {
        this.context = context;
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context.getApplicationContext());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing here, unlike the vivo SDK, whose initialize sets the client up and may throw
     * VivoPushException.
     */
    public void initialize(PushConfig config) {}

    public boolean isSupport() {
        for (String maker : new String[] {Build.MANUFACTURER, Build.BRAND}) {
            String value = maker.toUpperCase(Locale.ROOT);
            if (value.equals("VIVO") || value.equals("IQOO")) return true;
        }
        return false;
    }

    public void turnOnPush(IPushActionListener listener) {
        main.post(() -> {
            if (testFailure) {
                listener.onStateChanged(1001);
                return;
            }
            String regId = prefs().getString("regId", null);
            boolean made = regId == null;
            if (made) {
                regId = "vv" + UUID.randomUUID().toString().replace("-", "");
                prefs().edit().putString("regId", regId).apply();
            }
            listener.onStateChanged(0);
            // A newly made reg id is also announced to the app's receiver, after the listener's answer.
            if (made) context.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE")
                    .setPackage(context.getPackageName()).putExtra("regId", regId));
        });
    }

    public void turnOffPush(IPushActionListener listener) {
        main.post(() -> listener.onStateChanged(testFailure ? 1001 : 0));
    }

    public void getRegId(IPushQueryActionListener listener) {
        main.post(() -> {
            String regId = prefs().getString("regId", null);
            if (regId == null) listener.onFail(20000);
            else listener.onSuccess(regId);
        });
    }

    public void deleteRegid(IPushActionListener listener) {
        prefs().edit().remove("regId").apply();
        main.post(() -> listener.onStateChanged(0));
    }
}
