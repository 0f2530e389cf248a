// Stand-in for the carrier one-tap SDK's AuthUIControlClickListener: receives taps on the login page.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
  void onClick(String code, Context context, String jsonString);
}
