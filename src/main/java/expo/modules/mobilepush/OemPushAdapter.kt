/*
 * Vendor operations report their outcome through finish, with an optional token and a success
 * flag, rather than by return value.
 */
package expo.modules.mobilepush

import android.content.Context

/**
 * Contract each vendor push SDK adapter implements.
 */
interface OemPushAdapter {
    fun register(context: Context, config: Map<String, String>, finish: (String?, Boolean) -> Unit)
    fun unregister(context: Context, config: Map<String, String>, finish: (String?, Boolean) -> Unit)
    fun token(context: Context, finish: (String?, Boolean) -> Unit)
}
