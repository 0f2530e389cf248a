/*
 * Reports the Xiaomi SDK as available and builds a new Xiaomi adapter on each call.
 */
package expo.modules.mobilepush

internal object OemPushSdkRegistry {
  const val xiaomiAvailable = true

  fun xiaomiAdapter(): OemPushAdapter = XiaomiPushAdapter()
}
