/*
 * Defines the contract that login providers implement, plus helpers that read manifest metadata,
 * detect installed packages and validate URLs and state strings.
 */
package expo.modules.mwcnativeauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

interface NativeAuthProvider {
  fun available(context: Context): Boolean
  fun authorize(activity: Activity, request: Map<String, String>, complete: (Map<String, String>?, String?) -> Unit)
  fun cancel()
  /**
   * Providers that never start activities for a result can keep this no-op default.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}

/**
 * Reads the manifest entry "MWC_AUTH_" plus the name and strips a leading "mwc:". For example,
 * "mwc:true" becomes "true", and an absent entry becomes an empty string.
 */
@Suppress("DEPRECATION")
fun metadata(context: Context, name: String): String =
  context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    ?.getString("MWC_AUTH_$name")?.removePrefix("mwc:").orEmpty()

@Suppress("DEPRECATION")
fun installed(context: Context, name: String) = try {
  context.packageManager.getPackageInfo(name, 0)
  true
} catch (_: PackageManager.NameNotFoundException) {
  false
}

/**
 * Accepts only https with a non-blank host and no user info or fragment.
 */
fun validHTTPS(value: String): Boolean = try {
  val uri = Uri.parse(value)
  uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null
} catch (_: Exception) {
  false
}

/**
 * For example, a 16-character alphanumeric string passes, while 15 characters, or any space or
 * slash, fails.
 */
fun validState(state: String?): Boolean =
  state != null && Regex("[A-Za-z0-9._~-]{16,256}").matches(state)
