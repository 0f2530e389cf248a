// Stand-in for Expo's permissions interface (host program), answered from the platform's
// permission state: granted, else denied once asked, else undetermined. A request goes to the
// running activity; the answer comes back through its onRequestPermissionsResult.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.AppContext

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

/**
 * Carries only the status; Expo's PermissionsResponse also carries canAskAgain.
 */
class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

/**
 * Only the two methods; Expo's Permissions also has others, such as hasGrantedPermissions.
 */
interface Permissions {
  fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

class PlatformPermissions(private val appContext: AppContext) : Permissions {
  private val pending = mutableMapOf<Int, Pair<PermissionsResponseListener, Array<out String>>>()
  private var nextRequest = 1

  private val context: Context get() = checkNotNull(appContext.reactContext)
  private fun asked() = context.getSharedPreferences("expo.permissions.asked", Context.MODE_PRIVATE)

  override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    responseListener.onResult(permissions.associateWith {
      PermissionsResponse(
        when {
          context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED -> PermissionsStatus.GRANTED
          asked().getBoolean(it, false) -> PermissionsStatus.DENIED
          else -> PermissionsStatus.UNDETERMINED
        }
      )
    })
  }

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    val activity = appContext.currentActivity
    if (activity == null || permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      return getPermissions(responseListener, *permissions)
    }
    val request = nextRequest++
    pending[request] = responseListener to permissions
    asked().edit().apply { permissions.forEach { putBoolean(it, true) } }.apply()
    activity.requestPermissions(permissions, request)
  }

  fun onRequestPermissionsResult(requestCode: Int) {
    val (listener, permissions) = pending.remove(requestCode) ?: return
    getPermissions(listener, *permissions)
  }
}
