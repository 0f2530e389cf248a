/*
 * Bridges JavaScript calls, keyed by call id, to one lazily built ChatCallAudioRouter shared by
 * every function. Calls and teardown run on the main thread, and route changes reach JavaScript as
 * onRouteChanged events only while it observes.
 */
package expo.modules.chatcallaudio

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ChatCallAudioModule : Module() {
    private var currentRouter: ChatCallAudioRouter? = null

    /**
     * Builds the router from the application context on first use; throws if the React context is
     * not yet set.
     */
    private fun getRouter(): ChatCallAudioRouter {
        if (currentRouter == null) {
            val ctx = requireNotNull(appContext.reactContext).applicationContext
            currentRouter = ChatCallAudioRouter(ctx)
        }
        return currentRouter!!
    }

    override fun definition() = ModuleDefinition {
        Name("ChatCallAudio")

        Events("onRouteChanged")

        OnStartObserving {
            getRouter().onChange = { sendEvent("onRouteChanged", it) }
        }

        // Clearing the callback stops sendEvent being called once JavaScript has no listeners.
        OnStopObserving {
            getRouter().onChange = null
        }

        AsyncFunction("begin") { callId: String, wantPermanentSpeaker: Boolean ->
            getRouter().begin(callId, wantPermanentSpeaker)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("setSpeaker") { callId: String, on: Boolean ->
            getRouter().setSpeaker(callId, on)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("startRingback") { callId: String, urlString: String ->
            getRouter().startRingback(callId, urlString)
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("stopRingback") { callId: String ->
            getRouter().stopRingback(callId)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("end") { callId: String ->
            getRouter().end(callId)
        }.runOnQueue(Queues.MAIN)

        // Module destroy - cleanup
        OnDestroy {
            // Skipped if no function ever created the router; otherwise closing is posted to the
            // main looper, the thread its other calls use.
            currentRouter?.let { router ->
                Handler(Looper.getMainLooper()).post {
                    router.onChange = null
                    router.close()
                }
            }
        }
    }
}
