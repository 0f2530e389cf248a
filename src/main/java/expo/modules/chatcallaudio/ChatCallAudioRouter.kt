/*
 * Holds a single call's Android audio route as a lease keyed by session id. begin saves the
 * current mode, speakerphone and SCO state, registers device listeners and switches to
 * in-communication mode; end removes the listeners and writes the saved values back. setSpeaker,
 * startRingback and stopRingback act only for the current owner, and each change ends in publish,
 * which updates the proximity wake lock and sends a numbered state snapshot to onChange. From API
 * 31 routing goes through communication devices; below that it toggles speakerphone and Bluetooth
 * SCO.
 */
package expo.modules.chatcallaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

internal class ChatCallAudioRouter(private val context: Context) {
  private val main = Handler(Looper.getMainLooper())
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Null means no call holds the route; a mismatched id is rejected by check or silently ignored,
   * depending on the method.
   */
  private var owner: String? = null
  private var speaker = false
  /**
   * These three are captured once by begin; end restores the mode on every API, and speaker and
   * SCO only below API 31.
   */
  private var savedMode = AudioManager.MODE_NORMAL
  private var savedSpeaker = false
  private var savedSco = false
  private var deviceCallback: AudioDeviceCallback? = null
  private var communicationListener: AudioManager.OnCommunicationDeviceChangedListener? = null
  private var scoReceiver: BroadcastReceiver? = null
  /**
   * Only the pre-S SCO broadcast receiver updates this after begin, and route() reads it only
   * below API 31.
   */
  private var scoConnected = false
  private var ringback: MediaPlayer? = null
  private var proximity: PowerManager.WakeLock? = null
  /**
   * Raised on every state() call, so each snapshot, returned or published, outnumbers all earlier
   * ones.
   */
  private var revision = 0

  var onChange: ((Map<String, Any?>) -> Unit)? = null

  fun begin(id: String, video: Boolean): Map<String, Any?> {
    // Calling begin again with the same id returns the current state without re-saving the restore
    // values.
    check(owner == null || owner == id) { "Audio route already owned" }
    if (owner == id) return state()
    savedMode = audio.mode
    savedSpeaker = audio.isSpeakerphoneOn
    savedSco = audio.isBluetoothScoOn
    owner = id
    speaker = video
    scoConnected = savedSco
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        communicationListener = AudioManager.OnCommunicationDeviceChangedListener {
          if (owner == id) {
            refreshRingbackRoute()
            publish()
          }
        }
        audio.addOnCommunicationDeviceChangedListener({ command -> main.post(command) }, communicationListener!!)
      }
      deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(devices: Array<AudioDeviceInfo>) {
          if (owner != id) return
          // A headset arriving or leaving reapplies the current speaker choice with
          // respectExternal true, so the headset wins; routing failures here are ignored.
          if (devices.any { it.isExternal() }) runCatching { configure(speaker, true) }
          refreshRingbackRoute()
          publish()
        }

        override fun onAudioDevicesRemoved(devices: Array<AudioDeviceInfo>) {
          if (owner != id) return
          if (devices.any { it.isExternal() }) runCatching { configure(speaker, true) }
          refreshRingbackRoute()
          publish()
        }
      }
      audio.registerAudioDeviceCallback(deviceCallback, main)
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        scoReceiver = object : BroadcastReceiver() {
          override fun onReceive(context: Context, intent: Intent?) {
            if (owner != id) return
            scoConnected = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED
            publish()
          }
        }
        context.registerReceiver(scoReceiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
      }
      // Passing respectExternal true means a connected headset takes priority over the speaker
      // default for video calls.
      configure(video, true)
      publish()
      return state()
    } catch (error: Throwable) {
      // owner is already set, so end passes its check and undoes any listeners registered before
      // the failure.
      end(id)
      throw error
    }
  }

  fun setSpeaker(id: String, enabled: Boolean): Map<String, Any?> {
    check(owner == id) { "Audio route lease expired" }
    val previous = speaker
    try {
      // respectExternal is false here, so an explicit speaker request overrides an external
      // device. speaker is updated only on success; on failure the previous choice is reapplied.
      configure(enabled)
      speaker = enabled
      refreshRingbackRoute()
      publish()
      return state()
    } catch (error: Throwable) {
      runCatching { configure(previous, true) }
      publish()
      throw error
    }
  }

  fun startRingback(id: String, fileUri: String) {
    check(owner == id) { "Audio route lease expired" }
    val uri = Uri.parse(fileUri)
    if (uri.scheme != "file") error("Local ringtone unavailable")
    // Any earlier player is released before the new one is created.
    stopRingback(id)
    val player = MediaPlayer()
    ringback = player
    try {
      player
        .apply {
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build()
          )
          setDataSource(context, uri)
          setVolume(1f, 1f)
          isLooping = true
          setOnPreparedListener {
            // Preparation is asynchronous, so the player may have been replaced by stopRingback,
            // end or a newer startRingback before this runs.
            if (owner != id || ringback !== player) return@setOnPreparedListener
            if (runCatching {
                routeRingback(player)
                player.start()
                publish()
              }.isFailure) {
              runCatching { stopRingback(id) }
            }
          }
          setOnErrorListener { _, _, _ ->
            if (owner == id && ringback === player) {
              runCatching { stopRingback(id) }
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            true
          }
          prepareAsync()
        }
    } catch (error: Throwable) {
      runCatching { stopRingback(id) }
      throw error
    }
  }

  private fun routeRingback(player: MediaPlayer) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      // Without setPreferredDevice, ringback follows the call route. With no external device,
      // configure forces speakerphone while ringback exists. With a headset, it keeps speakerphone
      // only when speaker is the current route.
      configure(speaker, route() != "speaker")
      return
    }
    val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // The built-in speaker is used only if the speaker is both selected and active. Otherwise the
    // player keeps its current external device, then takes any external device (A2DP and BLE
    // speakers included), then falls back to the built-in speaker.
    val selected = if (speaker && route() == "speaker") outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } else
      outputs.firstOrNull { it.isRingbackExternal() && player.preferredDevice?.id == it.id }
        ?: outputs.firstOrNull { it.isRingbackExternal() }
        ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
    check(player.setPreferredDevice(selected)) { "Ringtone output unavailable" }
  }

  private fun refreshRingbackRoute() {
    val player = ringback ?: return
    // A rerouting failure stops the ringback instead of propagating it out of a device callback.
    if (runCatching { routeRingback(player) }.isFailure) owner?.let { runCatching { stopRingback(it) } }
  }

  private fun configure(enabled: Boolean, respectExternal: Boolean = false) {
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val devices = audio.availableCommunicationDevices
      val external = devices.firstOrNull { it.isExternal() }
      // Example: enabled=true with a headset present picks the headset when respectExternal is
      // true and the speaker when it is false.
      val target = external?.takeUnless { enabled && !respectExternal }
        ?: devices.firstOrNull { it.type == if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
      if (target == null) {
        // With no matching device, the communication-device override is cleared.
        audio.clearCommunicationDevice()
        return
      }
      check(audio.setCommunicationDevice(target)) { "Audio route unavailable" }
      return
    }
    val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    val external = outputs.firstOrNull { it.isExternal() }
    val keepRingbackRoute = ringback != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P
    // Example: ringback playing before API 28, speaker off, no external device → useSpeaker is
    // true. With a Bluetooth SCO headset and respectExternal true → it is false, and SCO is
    // started.
    val useSpeaker = (enabled || keepRingbackRoute) &&
      (external == null || (!respectExternal && enabled))
    audio.isSpeakerphoneOn = useSpeaker
    if (!useSpeaker) {
      if (external?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
        audio.startBluetoothSco()
        audio.isBluetoothScoOn = true
      }
    } else if (audio.isBluetoothScoOn) {
      audio.stopBluetoothSco()
      audio.isBluetoothScoOn = false
    }
  }

  private fun publish() {
    updateProximity()
    onChange?.invoke(state())
  }

  private fun updateProximity() {
    // The screen-off proximity lock is held only during an owned call with no ringback that is
    // routed to the earpiece.
    if (owner == null || ringback != null || route() != "receiver") {
      val lock = proximity
      if (lock?.isHeld == true) lock.release()
      return
    }
    val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
    val lock = proximity ?: power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "examplechat:call-proximity").apply {
      // Not reference-counted, so one release frees the lock however many times acquire ran.
      setReferenceCounted(false)
      proximity = this
    }
    if (!lock.isHeld) lock.acquire()
  }

  fun end(id: String) {
    if (owner != id) return
    // This must run while owner still equals id, because stopRingback checks it.
    runCatching { stopRingback(id) }
    owner = null
    deviceCallback?.let { runCatching { audio.unregisterAudioDeviceCallback(it) } }
    deviceCallback = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      communicationListener?.let { runCatching { audio.removeOnCommunicationDeviceChangedListener(it) } }
      communicationListener = null
      runCatching { audio.clearCommunicationDevice() }
    } else {
      scoReceiver?.let { runCatching { context.unregisterReceiver(it) } }
      scoReceiver = null
      // SCO is stopped only if it was off before begin.
      runCatching { if (!savedSco && audio.isBluetoothScoOn) audio.stopBluetoothSco() }
      runCatching { audio.isBluetoothScoOn = savedSco }
      runCatching { audio.isSpeakerphoneOn = savedSpeaker }
    }
    runCatching { audio.mode = savedMode }
    proximity?.let { runCatching { if (it.isHeld) it.release() } }
    proximity = null
    // The final snapshot reports a null sessionId and the route "unknown".
    onChange?.invoke(state())
  }

  fun stopRingback(id: String) {
    if (owner != id) return
    // Clearing ringback first makes the prepared and error listeners' identity check fail for this
    // player.
    val player = ringback.also { ringback = null }
    player?.setOnPreparedListener(null)
    player?.setOnErrorListener(null)
    player?.release()
    // With ringback now null, keepRingbackRoute is false, so before API 28 the plain call route is
    // restored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) configure(speaker, route() != "speaker")
    publish()
  }

  fun close() {
    owner?.let { end(it) }
  }

  private fun state(): Map<String, Any?> {
    val selectedRoute = if (owner == null) "unknown" else route()
    return mapOf(
      "sessionId" to owner,
      "route" to selectedRoute,
      "speakerSelected" to (owner != null && speaker && selectedRoute == "speaker"),
      "revision" to ++revision,
    )
  }

  private fun route(): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return when (audio.communicationDevice?.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "receiver"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        null -> "unknown"
        else -> "external"
      }
    }
    // Before API 31, a connected SCO link or a wired headset counts as external, ahead of
    // speakerphone.
    if (scoConnected || audio.isWiredHeadsetOn) return "external"
    return if (audio.isSpeakerphoneOn) {
      "speaker"
    } else if (audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) {
      "receiver"
    } else {
      "unknown"
    }
  }

  private fun AudioDeviceInfo.isExternal() = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
    type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
    type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
    type == AudioDeviceInfo.TYPE_USB_HEADSET ||
    type == AudioDeviceInfo.TYPE_USB_DEVICE ||
    type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
    type == AudioDeviceInfo.TYPE_HEARING_AID

  private fun AudioDeviceInfo.isRingbackExternal() = isExternal() ||
    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
}
