/*
 * Launches the app and prints the started activity, the main component, the registered modules and
 * what MobilePush.getConfiguration resolves to. It makes no assertions.
 */
package com.lanrilia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric and plays the JS side: `mvn -B -ntp test -Dtest=StartExample`. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val activity = TestApp.launch().get()
    println("Started ${activity.javaClass.simpleName}, main component '${TestApp.host.mainComponentName}'")
    println("Modules: ${TestApp.host.moduleNames.joinToString()}")
    println("MobilePush.getConfiguration() -> ${TestApp.call("MobilePush", "getConfiguration").value}")
  }
}
