/*
 * Bridges push notifications to JavaScript as an Expo module named MobilePush, handing
 * registration, tokens and delivered payloads to AndroidPushRuntime. While JavaScript observes,
 * runtime payloads are forwarded as onPushEvent events, and stopping observation or destroying the
 * module detaches the listener. Launch and new intents go to capture so notification taps can be
 * recorded, and drainEvents returns what the runtime has buffered. Permission functions read
 * NotificationManagerCompat and, on Android 13 and later, the POST_NOTIFICATIONS runtime
 * permission; every async function except getPermission runs on the main queue.
 */
package expo.modules.mobilepush

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MobilePushModule : Module() {
  /**
   * Resolves through the React context on every read, so it throws IllegalArgumentException if
   * accessed while that context is null.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext).applicationContext

  override fun definition() = ModuleDefinition {
    Name("MobilePush")
    Events("onPushEvent")

    OnStartObserving {
      AndroidPushRuntime.observe { payload ->
        sendEvent("onPushEvent", payload)
      }
      // Captures the intent that launched the current activity, so a tap that opened the app is
      // picked up once a listener exists.
      AndroidPushRuntime.capture(appContext.currentActivity?.intent)
    }

    OnStopObserving {
      AndroidPushRuntime.observe(null)
    }

    OnDestroy {
      AndroidPushRuntime.observe(null)
    }

    OnNewIntent { intent ->
      appContext.currentActivity?.intent = intent
      AndroidPushRuntime.capture(intent)
    }

    Function("getConfiguration") {
      return@Function AndroidPushRuntime.configuration(context)
    }

    AsyncFunction("getPermission") {
      return@AsyncFunction NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    AsyncFunction("getAuthorizationStatus") { promise: Promise ->
      val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
      val permissions = appContext.permissions

      // Checked in order: enabled notifications resolve authorized first; below API 33 there is no
      // runtime permission to ask about, so disabled means denied; otherwise the permission status
      // decides.
      when {
        enabled -> promise.resolve("authorized")
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> promise.resolve("denied")
        permissions == null -> promise.resolve("unavailable")
        else -> permissions.getPermissions(
          { result ->
            when (result[Manifest.permission.POST_NOTIFICATIONS]?.status) {
              PermissionsStatus.GRANTED -> promise.resolve("denied")
              PermissionsStatus.DENIED -> promise.resolve("denied")
              PermissionsStatus.UNDETERMINED -> promise.resolve("notDetermined")
              else -> promise.resolve("unavailable")
            }
          },
          Manifest.permission.POST_NOTIFICATIONS
        )
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("requestPermission") { promise: Promise ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val current = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!current) {
          val permissions = appContext.permissions
          if (permissions == null) {
            promise.resolve(false)
          } else {
            permissions.askForPermissions(
              { NotificationManagerCompat.from(context).areNotificationsEnabled().let { enabled -> promise.resolve(enabled) } },
              Manifest.permission.POST_NOTIFICATIONS
            )
          }
          // Returns early so the promise is not resolved a second time below.
          return@AsyncFunction
        }
      }

      promise.resolve(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openSettings") {
      context.startActivity(
        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("start") { prepare: Boolean, promise: Promise ->
      AndroidPushRuntime.start(context, prepare) { error ->
        if (error == null) {
          promise.resolve(null)
        } else {
          promise.reject(error, "Push registration did not complete", null)
        }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getToken") { promise: Promise ->
      AndroidPushRuntime.token(context) { token ->
        promise.resolve(token)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") { clearToken: Boolean, promise: Promise ->
      AndroidPushRuntime.stop(context, clearToken) { error ->
        if (error == null) {
          promise.resolve(null)
        } else {
          promise.reject(error, "Push shutdown did not complete", null)
        }
      }
    }.runOnQueue(Queues.MAIN)

    Function("drainEvents") {
      // Captures the current intent before draining so a pending tap is included in the returned
      // events.
      AndroidPushRuntime.capture(appContext.currentActivity?.intent)
      return@Function AndroidPushRuntime.drain()
    }
  }
}
