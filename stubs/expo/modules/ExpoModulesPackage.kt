// Stand-in for Expo's modules package (host program): it carries the module classes that the app's
// generated expo.modules.ExpoModulesPackageList names, loaded by name as Expo loads it.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage : ReactPackage {
  val modules: List<Class<out Module>> by lazy {
    (Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance() as ModulesProvider).getModulesList()
  }
}
