/*
 * Lets only one asynchronous operation be in flight at a time and gives it a timeout. run stores a
 * Flight token, starts the timer through schedule, then hands the operation a callback that
 * settles only once. A timeout answers the caller with failure but keeps the gate busy until the
 * operation itself reports back.
 */
package expo.modules.mobilepush

/** Runs one HONOR operation at a time with a timeout; a result arriving after expiry goes to lateSettled. */
class HonorPushOperationGate {
    /**
     * Each Flight's identity marks one run, and the identity checks below ignore callbacks from a
     * run that is no longer current.
     */
    private class Flight {
        var expired = false
        var cancelTimer: () -> Unit = { }
    }

    private var flight: Flight? = null
    val busy: Boolean get() = flight != null

    fun <T> run(
        schedule: ((() -> Unit)) -> (() -> Unit),
        operation: (((T?, Boolean) -> Unit)) -> Unit,
        lateSettled: () -> Unit,
        finish: (T?, Boolean) -> Unit
    ) {
        // While busy, the call fails at once and the operation is not started.
        if (busy) return finish(null, false)
        val token = Flight()
        flight = token
        token.cancelTimer = schedule {
            // The token stays in flight after expiry, so busy remains true until once runs.
            if (flight === token && !token.expired) {
                token.expired = true
                finish(null, false)
            }
        }
        // For example, if the timer fires first, finish(null, false) runs; when the operation
        // later reports success, flight is cleared and lateSettled runs instead of finish.
        val once: (T?, Boolean) -> Unit = { value, ok ->
            if (flight === token) {
                token.cancelTimer()
                flight = null
                if (token.expired) lateSettled() else finish(value, ok)
            }
        }
        try {
            operation(once)
        } catch (_: Exception) {
            once(null, false)
        }
    }
}
