// Stand-in for React Native's ReactActivityDelegate (host program): starts the main component on
// the application's ReactHost and passes the activity's events on to it.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start(activity, getMainComponentName());
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }

  public boolean onNewIntent(Intent intent) {
    getReactHost().onNewIntent(intent);
    return true;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the request code is passed on here; React Native's delegate also hands the permissions
    // and grant results to its listener.
    getReactHost().onRequestPermissionsResult(requestCode);
  }

  /** JS takes no back press here, so the activity's default handling runs. */
  public boolean onBackPressed() {
    return false;
  }
}
