// Stand-in for the WeChat OpenSDK's BaseReq: the base of the requests the app sends to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
