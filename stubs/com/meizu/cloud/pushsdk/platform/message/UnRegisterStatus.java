// Stand-in for the Meizu push SDK's UnRegisterStatus: an unregister result (app id, code, success flag).
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
    private final String appId;
    private final String code;
    private final boolean unRegisterSuccess;

    public UnRegisterStatus(String appId, String code, boolean unRegisterSuccess) {
        this.appId = appId;
        this.code = code;
        this.unRegisterSuccess = unRegisterSuccess;
    }

    public String getAppId() { return appId; }
    public String getCode() { return code; }
    public boolean isUnRegisterSuccess() { return unRegisterSuccess; }
}
