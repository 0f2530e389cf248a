// Stand-in for the carrier one-tap SDK's TokenResultListener: receives the SDK's JSON answers ({"code":...}).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String ret);

  void onTokenFailed(String ret);
}
