/*
 * Maps a device to a vendor push provider, checks whether that provider's config is usable, and
 * decides when vendor push should stop.
 */
package expo.modules.mobilepush

import java.util.Locale

object OemPushPolicy {
    /**
     * HONOR has no entry here, so configured always rejects it.
     */
    val required = mapOf(
        "HUAWEI" to listOf("appId"),
        "XIAOMI" to listOf("appId", "appKey"),
        "OPPO" to listOf("appKey", "appSecret"),
        "VIVO" to listOf("appId", "appKey"),
        "MEIZU" to listOf("appId", "appKey")
    )

    fun provider(manufacturer: String, brand: String): String? {
        // Manufacturer and brand are compared case-insensitively; HONOR is tested before HUAWEI,
        // so a device reporting both maps to HONOR.
        val values = setOf(manufacturer.uppercase(Locale.ROOT), brand.uppercase(Locale.ROOT))
        return when {
            "HONOR" in values -> "HONOR"
            "HUAWEI" in values -> "HUAWEI"
            values.any { it in setOf("XIAOMI", "REDMI", "POCO") } -> "XIAOMI"
            values.any { it in setOf("OPPO", "ONEPLUS", "REALME") } -> "OPPO"
            values.any { it in setOf("VIVO", "IQOO") } -> "VIVO"
            "MEIZU" in values -> "MEIZU"
            else -> null
        }
    }

    fun configured(provider: String?, values: Map<String, String>): Boolean {
        val fields = required[provider] ?: return false
        // enabled must be exactly "true", and every required key must be present.
        return values["enabled"] == "true" && fields.all { field ->
            val value = values[field]
            // Each value must be 1 to 256 printable, non-space ASCII characters, none of them
            // <>"'&\. An appId must also be 4 to 25 digits with no leading zero: "10345" passes
            // and "0123" fails.
            value != null && value.length in 1..256 && value.all { character ->
                character.code in 33..126 && character !in "<>\"'&\\"
            } && (field != "appId" || value.matches(Regex("[1-9][0-9]{3,24}")))
        }
    }

    /**
     * Stop when any one flag is set or the config is invalid.
     */
    fun shouldStopVendor(
        processStarted: Boolean,
        revoke: Boolean,
        shutdownPending: Boolean,
        configured: Boolean
    ): Boolean = processStarted || revoke || shutdownPending || !configured
}
