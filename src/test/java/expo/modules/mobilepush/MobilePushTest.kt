/*
 * PushJs holds the shared helpers for the vendor push tests. They switch the device maker and
 * reset the push runtimes' static state by reflection, call MobilePush and wait for its promises,
 * and build open intents and the events expected from them. MobilePushTest itself checks
 * configuration by maker, notification permission across SDK levels, and the buffering of open
 * events until JS listens.
 */
package expo.modules.mobilepush

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Build
import android.provider.Settings
import com.lanrilia.app.MainActivity
import com.lanrilia.app.TestApp
import expo.modules.kotlin.JsPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getStaticField
import org.robolectric.util.ReflectionHelpers.setField
import org.robolectric.util.ReflectionHelpers.setStaticField

/** The JS side of MobilePush for the HONOR / HUAWEI push tests. */
internal object PushJs {
  /**
   * The binding id carried by every intent and event these tests build; an open whose id differs,
   * even only in case, is dropped.
   */
  const val B = "0f8fad5b-d9cb-469f-a165-70867728950e"
  /**
   * The real maker and brand, read once, so maker(null) can put them back.
   */
  private val original = listOf(Build.MANUFACTURER, Build.BRAND)
  /** Sets the device maker in a fresh process: test classes share the runtimes' objects, but not their main-looper work. */
  fun maker(name: String?) {
    // Sets MANUFACTURER and BRAND together, each to name or, for null, to its recorded value.
    listOf("MANUFACTURER", "BRAND").forEachIndexed { i, f -> setStaticField(Build::class.java, f, name ?: original[i]) }
    // Both runtimes get a null observer and are drained before their fields are reset below.
    OemPushRuntime.observe(null).also { OemPushRuntime.drain() }
    HonorPushRuntime.observe(null).also { HonorPushRuntime.drain() }
    // Each runtime's state is retired and its operations' flight field cleared, so the next launch
    // starts with nothing in flight.
    for (runtime in listOf(OemPushRuntime.javaClass, HonorPushRuntime.javaClass)) {
      getStaticField<HonorPushState>(runtime, "state").retire()
      setField(getStaticField(runtime, "operations"), "flight", null)
    }
    mapOf("adapter" to null, "processStarted" to false).forEach { (f, v) -> setStaticField(OemPushRuntime.javaClass, f, v) }
    // Every HonorPushRuntime flag goes back to false.
    listOf("initialized", "refreshFlight", "pending").forEach { setStaticField(HonorPushRuntime.javaClass, it, false) }
  }
  /** Launches the app on a device of that maker with push stopped; finish() undoes it. */
  fun launch(name: String) { maker(name); TestApp.launch(); js("stop", true) }
  fun finish() { TestApp.host.destroy(); maker(null) }
  /** Start refuses without consent, with notifications off, and while another start is pending; then starts. */
  fun startThroughGates() {
    assertEquals("PUSH_UNAVAILABLE", js("start", false).code)
    notifications(false)
    assertEquals("PUSH_UNAVAILABLE", js("start", true).code)
    notifications(true)
    // The first start is left unsettled so the second overlaps it and gets PUSH_STOP_PENDING; the
    // first must then succeed.
    val first = TestApp.host.call("MobilePush", "start", true)
    assertEquals("PUSH_STOP_PENDING", js("start", true).code)
    assertNull(settle(first).code)
  }
  fun notifications(on: Boolean) = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(on)
  /**
   * Unlike TestApp.call, which idles once, this keeps looping until the promise settles.
   */
  fun js(f: String, vararg a: Any?) = settle(TestApp.host.call("MobilePush", f, *a))
  fun settle(p: JsPromise) = p.also { until { p.settled } }
  /**
   * Runs up to 400 rounds of idle and a 5 ms sleep, about two seconds, to give work on other
   * threads time to finish, then fails.
   */
  fun until(done: () -> Boolean) { repeat(400) { TestApp.idle(); if (done()) return; Thread.sleep(5) }; throw AssertionError("timed out") }
  /**
   * A schema 1 open carries notificationId and any other schema carries deliveryId; the binding
   * defaults to B.
   */
  fun open(id: String, schema: String = "2", binding: String = B) = Intent().putExtra("schemaVersion", schema)
    .putExtra("bindingId", binding).putExtra(if (schema == "1") "notificationId" else "deliveryId", id)
  fun event(kind: String, id: String, schema: String = "2") = mapOf("kind" to kind,
    "payload" to mapOf("schemaVersion" to schema, "bindingId" to B, (if (schema == "1") "notificationId" else "deliveryId") to id))
  /**
   * Returns a live list that each onPushEvent payload is appended to; the remover is not kept.
   */
  fun listen() = mutableListOf<Any?>().also { seen -> TestApp.host.addListener("MobilePush", "onPushEvent") { seen += it } }
}

@RunWith(RobolectricTestRunner::class)
class MobilePushTest {
  /**
   * Captured before any test changes SDK_INT, so restore() can put it back.
   */
  private val sdk = Build.VERSION.SDK_INT

  @After
  fun restore() {
    TestApp.host.destroy()
    PushJs.maker(null)
    setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
  }

  @Test
  fun configurationFollowsTheDeviceMaker() {
    TestApp.launch()
    // Each triple is a maker with its expected provider and sdkVersion. The last maker has no
    // provider, so configured is false.
    for ((maker, provider, version) in listOf(Triple("HONOR", "HONOR", "HONOR-10.0.31.302"), Triple("HUAWEI", "HUAWEI", "MWC-OEM-1"), Triple("Google", null, "MWC-OEM-1"))) {
      PushJs.maker(maker)
      val expected = mapOf("configured" to (provider != null), "platform" to "ANDROID", "sdkVersion" to version, "provider" to provider)
      assertEquals(expected, PushJs.js("getConfiguration").value)
    }
    // Still on the maker without a provider, start is refused as unavailable.
    assertEquals("PUSH_UNAVAILABLE", PushJs.js("start", true).code)
  }

  @Test
  fun permissionFollowsTheNotificationStateAndPostNotifications() {
    val activity = TestApp.launch().get()
    fun js(f: String) = PushJs.js(f).value
    // With notifications on, the status is authorized and requestPermission resolves true.
    assertEquals(listOf(true, "authorized", true), listOf(js("getPermission"), js("getAuthorizationStatus"), js("requestPermission")))
    PushJs.notifications(false)
    assertEquals(listOf(false, "notDetermined"), listOf(js("getPermission"), js("getAuthorizationStatus")))
    // With notifications off, requestPermission asks for POST_NOTIFICATIONS and stays pending
    // until the activity gets the result.
    val asked = TestApp.call("MobilePush", "requestPermission")
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
    assertFalse(asked.settled)
    // A denial resolves the request false and turns the status to denied.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
    assertEquals(listOf(false, "denied"), listOf(asked.value, js("getAuthorizationStatus")))
    shadowOf(TestApp.app).grantPermissions(POST_NOTIFICATIONS)
    // Granting the permission afterwards leaves the status denied while notifications stay off.
    assertEquals("denied", js("getAuthorizationStatus"))
    // SDK 32 predates the POST_NOTIFICATIONS runtime permission, and there requestPermission
    // resolves false.
    setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
    assertEquals(listOf("denied", false), listOf(js("getAuthorizationStatus"), js("requestPermission")))
    // openSettings starts the app's notification settings screen, which is checked as the next
    // started activity.
    js("openSettings")
    val settings = shadowOf(TestApp.app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
    assertEquals(TestApp.app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun opensAreBufferedForDrainUntilAListenerThenSent() {
    PushJs.maker("HUAWEI")
    // A launch with an open intent buffers the event; drainEvents returns it once and then returns
    // an empty list.
    val launched = Robolectric.buildActivity(MainActivity::class.java, PushJs.open("d-1")).setup()
    assertEquals(listOf(PushJs.event("OPEN", "d-1")), PushJs.js("drainEvents").value)
    assertEquals(emptyList<Any>(), PushJs.js("drainEvents").value)
    launched.newIntent(PushJs.open("d-2"))
    launched.newIntent(PushJs.open("n-1", "1"))
    // Only d-2 is kept: on this maker n-1's schema 1 is dropped, and d-3's binding id differs from
    // B in case.
    launched.newIntent(PushJs.open("d-3", binding = PushJs.B.uppercase()))
    assertEquals(listOf(PushJs.event("OPEN", "d-2")), PushJs.js("drainEvents").value)
    val seen = PushJs.listen()
    // Once a listener is attached, opens go straight to it and nothing is buffered.
    launched.newIntent(PushJs.open("d-4"))
    assertEquals(listOf(PushJs.event("OPEN", "d-4")), seen)
    assertEquals(emptyList<Any>(), PushJs.js("drainEvents").value)
  }
}
