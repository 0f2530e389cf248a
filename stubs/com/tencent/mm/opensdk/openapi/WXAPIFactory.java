// Stand-in for the WeChat OpenSDK's WXAPIFactory and the WeChat app behind it: WeChat counts as
// installed when package com.tencent.mm is; sendReq answers as WeChat does, by starting the app's
// wxapi entry activity alias with an intent that handleIntent turns into the response.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.UUID;

public final class WXAPIFactory {
  /** Test-only: WeChat's answers. Sign-in gives a code unless set to cancel; pay is cancelled unless set to ERR_OK. */
  public static int authAnswer = BaseResp.ErrCode.ERR_OK;
  public static int payAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;

  private WXAPIFactory() {
  }

  /**
   * checkSignature is ignored here, unlike the OpenSDK, which then verifies WeChat's signature
   * before talking to it.
   */
  public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    return new Api(context, appId);
  }

  private static final class Api implements IWXAPI {
    private final Context context;
    private final String appId;
    private boolean registered;
    private boolean detached;

    Api(Context context, String appId) {
      this.context = context;
      this.appId = appId;
    }

    @Override
    public boolean registerApp(String id) {
      registered = !detached && appId != null && appId.equals(id);
      return registered;
    }

    @Override
    public boolean isWXAppInstalled() {
      try {
        context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
    }

    @Override
    public boolean sendReq(BaseReq req) {
      if (!registered || detached || !isWXAppInstalled()) return false;
      String pkg = context.getPackageName();
      Intent answer = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("wx_app", appId);
      if (req instanceof SendAuth.Req) {
        String state = ((SendAuth.Req) req).state;
        answer.setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtra("wx_err", authAnswer).putExtra("wx_state", state);
        if (authAnswer == BaseResp.ErrCode.ERR_OK) {
          answer.putExtra("wx_code", Integer.toHexString((appId + state).hashCode()) + UUID.randomUUID().toString().replace("-", ""));
        }
      } else if (req instanceof PayReq) {
        answer.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity").putExtra("wx_err", payAnswer).putExtra("wx_pay", true);
      } else {
        // Any other request gives false here, while the OpenSDK sends many more request kinds to
        // WeChat.
        return false;
      }
      context.startActivity(answer);
      return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
      if (intent == null || detached || appId == null || !appId.equals(intent.getStringExtra("wx_app"))) return false;
      BaseResp resp;
      if (intent.getBooleanExtra("wx_pay", false)) {
        resp = new PayResp();
      } else {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = intent.getStringExtra("wx_code");
        auth.state = intent.getStringExtra("wx_state");
        resp = auth;
      }
      resp.errCode = intent.getIntExtra("wx_err", -1);
      handler.onResp(resp);
      return true;
    }

    @Override
    public void detach() {
      detached = true;
    }
  }
}
