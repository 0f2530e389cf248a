// Stand-in for React Native's autolinked PackageList (host program): the app's packages, here
// Expo's, which carries the modules listed in expo.modules.ExpoModulesPackageList.
package com.facebook.react;

import android.app.Application;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {
  }

  public ArrayList<ReactPackage> getPackages() {
    ArrayList<ReactPackage> packages = new ArrayList<>();
    packages.add(new ExpoModulesPackage());
    return packages;
  }
}
