// Stand-in for the Meizu push SDK's RegisterStatus: a register result (app id, code, push id).
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String appId;
    private final String code;
    private final String pushId;

    public RegisterStatus(String appId, String code, String pushId) {
        this.appId = appId;
        this.code = code;
        this.pushId = pushId;
    }

    public String getAppId() { return appId; }
    public String getCode() { return code; }
    public String getPushId() { return pushId; }
}
