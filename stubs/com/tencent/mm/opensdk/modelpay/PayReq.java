// Stand-in for the WeChat OpenSDK's PayReq: the payment request's seven signed fields.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
  public String appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign;
}
