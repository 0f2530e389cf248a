// Stand-in for Expo's ReactHost factory (host program): one host with the modules of every Expo
// package in the app's package list.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  /**
   * Only Expo packages' modules reach the host here; Expo's factory builds the host from every
   * package in the list.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules })
}
