/*
 * Tracks whether push is on, the current token and a generation counter, and it validates outside
 * input. Every begin or retire increments epoch, so a generation captured before an async call
 * stays current only if no begin or retire followed and push is still enabled. accept stores a
 * token only under that condition and only when validToken passes. payload checks routing extras
 * and returns a normalized map or null.
 */
package expo.modules.mobilepush

internal class HonorPushState {
  var epoch = 0L
    private set
  var enabled = false
    private set
  var token: String? = null
    private set

  fun begin(): Long {
    epoch += 1
    enabled = true
    token = null
    return epoch
  }

  fun retire() {
    epoch += 1
    enabled = false
    token = null
  }

  /**
   * Ignores stale generations, so a late caller cannot clear a newer token.
   */
  fun clearToken(generation: Long) {
    if (!current(generation)) return
    token = null
  }

  fun current(generation: Long): Boolean =
    enabled && epoch == generation

  fun accept(generation: Long, value: String?): Boolean {
    if (!current(generation) || !validToken(value)) return false
    token = value
    return true
  }

  companion object {
    /**
     * Keys must be exactly schemaVersion, bindingId and the key for the schema: "1" needs
     * notificationId and "2" needs deliveryId. Version "2" with notificationId is rejected, as is
     * any extra key.
     */
    fun payload(data: Map<String, Any?>): Map<String, String>? {
      val schemaVersion = (data["schemaVersion"] as? String) ?: return null
      val durableKey = when (schemaVersion) {
        "1" -> "notificationId"
        "2" -> "deliveryId"
        else -> return null
      }
      val requiredKeys = setOf("schemaVersion", "bindingId", durableKey)
      if (data.keys != requiredKeys) return null

      val bindingId = (data["bindingId"] as? String) ?: return null
      // Lowercase hex in 8-4-4-4-12 groups; uppercase letters are rejected.
      val bindingPattern = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
      if (!bindingPattern.matches(bindingId)) return null

      val durableId = (data[durableKey] as? String) ?: return null
      if (durableId.trim() != durableId) return null
      // Counts code points, so 64 emoji pass even though their UTF-16 length is 128.
      val codePoints = durableId.codePointCount(0, durableId.length)
      if (codePoints !in 1..64) return null
      // Reject control characters and unpaired surrogates.
      if (durableId.any { it < ' ' || it == '\u007f' }) return null
      var offset = 0
      while (offset < durableId.length) {
        val current = durableId[offset]
        if (Character.isHighSurrogate(current)) {
          offset += 1
          if (offset == durableId.length || !Character.isLowSurrogate(durableId[offset])) return null
        } else if (Character.isLowSurrogate(current)) {
          return null
        }
        offset += 1
      }

      return mapOf(
        "schemaVersion" to schemaVersion,
        "bindingId" to bindingId,
        durableKey to durableId,
      )
    }

    /**
     * Accepts 1 to 1024 characters in 0x21..0x7e; "ab c" fails on the space.
     */
    fun validToken(value: String?): Boolean {
      val current = value ?: return false
      if (current.length !in 1..1024) return false
      // Tokens must be printable ASCII without spaces or control characters.
      return current.all { it.code in 0x21..0x7e }
    }
  }
}
