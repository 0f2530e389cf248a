// Stand-in for the carrier one-tap SDK's AuthUIConfig: the login page's texts and privacy links.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
  private AuthUIConfig() {
  }

  /**
   * Setters ignore their arguments here, unlike the SDK's builder.
   */
  public static class Builder {
    public Builder setLogBtnText(String text) {
      return this;
    }

    public Builder setSwitchAccText(String text) {
      return this;
    }

    public Builder setAppPrivacyOne(String name, String url) {
      return this;
    }

    public Builder setAppPrivacyTwo(String name, String url) {
      return this;
    }

    public Builder setPrivacyState(boolean checked) {
      return this;
    }

    public AuthUIConfig create() {
      return new AuthUIConfig();
    }
  }
}
