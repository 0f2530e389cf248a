// Stand-in for the carrier one-tap SDK's PhoneNumberAuthHelper and the carrier behind it: answers
// later on the main looper through the listeners with {"code":...}: the environment check 600024
// with a ready SIM (else 600008), getLoginToken 600001 (page shown; no page is drawn). The user's
// taps on the page are played through userTaps; a login answers 600000 with a token made then.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.util.UUID;

public class PhoneNumberAuthHelper {
  private static PhoneNumberAuthHelper instance;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Reporter reporter = new Reporter();
  private Context context;
  private TokenResultListener tokenListener;
  private AuthUIControlClickListener clickListener;
  private String sdkInfo;
  private boolean pageShown;

  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    if (instance == null) instance = new PhoneNumberAuthHelper();
    instance.context = context.getApplicationContext();
    instance.tokenListener = listener;
    return instance;
  }

  /** Test-only: the user taps "login" (privacy box checked), "back" or "switch" (to SMS) on the shown page. */
  public static boolean userTaps(String control) {
    PhoneNumberAuthHelper helper = instance;
    String code = "login".equals(control) ? "700002" : "back".equals(control) ? "700000" : "switch".equals(control) ? "700001" : null;
    if (helper == null || !helper.pageShown || code == null) return false;
    AuthUIControlClickListener click = helper.clickListener;
    if (click != null) click.onClick(code, helper.context, "700002".equals(code) ? "{\"isChecked\":true}" : "{}");
    if ("700002".equals(code)) helper.answer(true, "600000", UUID.randomUUID().toString());
    return true;
  }

  public void setAuthListener(TokenResultListener listener) {
    tokenListener = listener;
  }

  public void setUIClickListener(AuthUIControlClickListener listener) {
    clickListener = listener;
  }

  public Reporter getReporter() {
    return reporter;
  }

  public void setAuthSDKInfo(String info) {
    sdkInfo = info;
  }

  /**
   * Ignores the config here, unlike the SDK, which styles its login page with it.
   */
  public void setAuthUIConfig(AuthUIConfig config) {
  }

  public void checkEnvAvailable(int type) {
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    boolean ready = sdkInfo != null && !sdkInfo.isEmpty() && telephony != null
        && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    answer(ready, ready ? "600024" : "600008", null);
  }

  public void getLoginToken(Context context, int timeout) {
    pageShown = true;
    answer(true, "600001", null);
  }

  public void quitLoginPage() {
    pageShown = false;
  }

  private void answer(boolean success, String code, String token) {
    String json = "{\"code\":\"" + code + "\"" + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}";
    main.post(() -> {
      TokenResultListener listener = tokenListener;
      if (listener == null) return;
      if (success) listener.onTokenSuccess(json);
      else listener.onTokenFailed(json);
    });
  }

  public static class Reporter {
    /**
     * Does nothing here, unlike the SDK, which switches its logging with this flag.
     */
    public void setLoggerEnable(boolean enable) {
    }
  }
}
