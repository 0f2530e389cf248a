// Stand-in for Expo's ReactActivityDelegateWrapper (host program): passes everything to the
// wrapped delegate.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Only forwards to the wrapped delegate; Expo's wrapper also calls its packages' activity
 * lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String? = delegate.mainComponentName
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onDestroy() = delegate.onDestroy()
  override fun onNewIntent(intent: Intent): Boolean = delegate.onNewIntent(intent)
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
