/*
 * Forwards each intent, whether received at launch or re-delivered, to the static
 * WechatProvider.handleIntent(Context, Intent) found by reflection, then finishes. Reflection
 * failures are swallowed, and so are exceptions thrown inside handleIntent, since they arrive
 * wrapped as a ReflectiveOperationException.
 */
package expo.modules.mwcnativeauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

@Suppress("unused")
class MwcWechatEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    receive(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    receive(intent)
  }

  private fun receive(intent: Intent?) {
    try {
      if (intent != null) {
        Class.forName("expo.modules.mwcnativeauth.WechatProvider")
          .getMethod("handleIntent", Context::class.java, Intent::class.java)
          .invoke(null, this, intent)
      }
    } catch (_: ReflectiveOperationException) {
    } finally {
      finish()
    }
  }
}
