// Stand-in for Expo's AppContext, JS promise and JS view handles (host program). The AppContext
// gives a module the React context (the application), the running activity and the permissions.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.ReactHost
import expo.modules.interfaces.permissions.PlatformPermissions
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AppContext(context: Context, val host: ReactHost) {
  /**
   * Here this is the context given to the constructor; Expo's reactContext is the running React
   * Native context.
   */
  val reactContext: Context? = context
  var currentActivity: Activity? = null
    internal set
  val permissions: PlatformPermissions? = PlatformPermissions(this)
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The JS side's view of a promise: its outcome once settled. */
class JsPromise : Promise {
  private val done = CountDownLatch(1)
  val settled get() = done.count == 0L
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  @Synchronized
  override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    done.countDown()
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message
    done.countDown()
  }

  /** Waits for a settle made on another thread. */
  fun await(seconds: Long = 10): JsPromise = apply { check(done.await(seconds, TimeUnit.SECONDS)) { "Promise not settled" } }
}

/** The JS side's handle on a native view: props set by name, events received by name. */
class JsView(val view: View, private val setter: (String, Any?) -> Unit) {
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  fun setProp(name: String, value: Any?) = setter(name, value)
}
