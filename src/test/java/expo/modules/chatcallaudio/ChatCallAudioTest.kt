/*
 * Drives the ChatCallAudio module from the JS side against Robolectric's AudioManager and
 * MediaPlayer shadows. A call session holds the audio route as a lease keyed by a session id:
 * begin takes it and switches to communication mode, end gives it back, and calls with a stale id
 * are rejected. Route changes reach JS as onRouteChanged events, which the tests collect in
 * events. RoutableMediaPlayer lets the player accept any preferred output, and the ringback test
 * captures the created player to check its state.
 */
package expo.modules.chatcallaudio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.lanrilia.app.TestApp
import com.lanrilia.app.TestApp.call
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The device's player routes to whichever output it is given. */
@Implements(MediaPlayer::class)
class RoutableMediaPlayer : ShadowMediaPlayer() {
  /**
   * Always returns true, so routing the player to a chosen device never fails in these tests.
   */
  @Implementation
  fun setPreferredDevice(device: AudioDeviceInfo?) = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutableMediaPlayer::class])
class ChatCallAudioTest {
  /**
   * A getter, so each use fetches the service from the application of the current test.
   */
  private val audio get() = TestApp.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
  private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
  private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  /**
   * Every emitted onRouteChanged payload, in order; tests read the last one as the current route.
   */
  private val events = mutableListOf<Map<String, Any?>?>()

  @Before
  fun device() {
    TestApp.launch()
    // Earpiece and speaker are listed both as communication devices and as outputs, so the module
    // can choose either.
    shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    shadowOf(audio).setOutputDevices(listOf(earpiece, speaker))
  }

  /**
   * Reduces a begin or setSpeaker result map to [sessionId, route, speakerSelected] so it can be
   * compared in one line.
   */
  private fun state(promise: expo.modules.kotlin.JsPromise) = (promise.value as Map<*, *>).let { listOf(it["sessionId"], it["route"], it["speakerSelected"]) }

  @Test
  fun leaseBeginsAndEndsWithRouteEvents() {
    val remove = TestApp.host.addListener("ChatCallAudio", "onRouteChanged") { events += it }
    assertEquals(listOf("c1", "receiver", false), state(call("ChatCallAudio", "begin", "c1", false)))
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals("receiver", events.last()!!["route"])
    // A second begin while c1 holds the lease is refused instead of taking the lease over.
    assertEquals("Audio route already owned", call("ChatCallAudio", "begin", "c2", false).message)
    call("ChatCallAudio", "end", "c1")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    // After end, the event carries a null session and the route unknown, and later calls with c1
    // fail as an expired lease.
    assertEquals(listOf(null, "unknown"), events.last()!!.let { listOf(it["sessionId"], it["route"]) })
    assertEquals("Audio route lease expired", call("ChatCallAudio", "setSpeaker", "c1", true).message)
    // remove() detaches the listener, so beginning c3 afterwards must add no events and
    // events.size stays at seen.
    remove()
    val seen = events.size
    call("ChatCallAudio", "begin", "c3", true)
    assertEquals(seen, events.size)
  }

  @Test
  fun speakerFollowsTheCommunicationDevice() {
    TestApp.host.addListener("ChatCallAudio", "onRouteChanged") { events += it }
    call("ChatCallAudio", "begin", "c1", false)
    assertEquals(listOf("c1", "speaker", true), state(call("ChatCallAudio", "setSpeaker", "c1", true)))
    val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    // A wired headset is added and made the communication device. The listener callback is fired
    // by hand, and idle() lets the module handle it on the main looper.
    shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker, headset))
    audio.setCommunicationDevice(headset)
    shadowOf(audio).callOnCommunicationDeviceChangedListeners(headset)
    TestApp.idle()
    // The headset is reported as external with the speaker deselected, and the c1 lease is kept.
    assertEquals(listOf("c1", "external", false), events.last()!!.let { listOf(it["sessionId"], it["route"], it["speakerSelected"]) })
    assertEquals(listOf("c1", "speaker", true), state(call("ChatCallAudio", "setSpeaker", "c1", true)))
    // Turning the speaker off while the headset is present returns the route to external, not to
    // receiver.
    assertEquals(listOf("c1", "external", false), state(call("ChatCallAudio", "setSpeaker", "c1", false)))
  }

  @Test
  fun ringbackPlaysALocalFileLoopedUntilStopped() {
    var player: MediaPlayer? = null
    // Captures the MediaPlayer the module creates so its shadow state can be inspected.
    ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    val file = File(TestApp.app.cacheDir, "ring.ogg").apply { writeBytes(ByteArray(64)) }
    val uri = Uri.fromFile(file)
    // Registers media info with a 1000 ms duration and no preparation delay for the file's data
    // source, so the shadow player can prepare and start it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
    call("ChatCallAudio", "begin", "c1", false)
    // A remote URL is refused; only the local file URI is played.
    assertEquals("Local ringtone unavailable", call("ChatCallAudio", "startRingback", "c1", "https://example.com/r.ogg").message)
    call("ChatCallAudio", "startRingback", "c1", uri.toString())
    val shadow = shadowOf(player!!)
    assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
    assertEquals(true, player!!.isLooping)
    call("ChatCallAudio", "stopRingback", "c1")
    // stopRingback releases the player, which leaves its shadow in END.
    assertEquals(ShadowMediaPlayer.State.END, shadow.state)
  }
}
