package org.lorvavex.app.miniapp

import android.content.Context
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject

/**
 * The runtime bridge: the bytes of the miniapp/falcon-webapp-bridge.js asset,
 * hash-checked when read (a drifted copy fails the bytes check).
 * compose() prepends the per-launch window.__FALCON_LAUNCH__ binding.
 */
object MiniAppBridgeScript {

    const val ASSET = "miniapp/falcon-webapp-bridge.js"

    /** sha256 of the bridge asset. */
    const val SHA256 = "8dc2ec3e03f156fb322274fd18bea446f40e00293c7cc7710daec4b85810838f"

    /**
     * Racing threads may each read and hash the asset, but they store the same text.
     */
    @Volatile
    private var cached: String? = null

    /** The asset text, asset-read and hash-checked; null if absent or drifted. */
    fun bridge(context: Context): String? {
        // Only a verified read is cached. An absent or drifted asset is read again on every call.
        cached?.let { return it }
        val bytes = runCatching { context.assets.open(ASSET).use { it.readBytes() } }
            .getOrNull() ?: return null
        // The hex digest is compared with the lowercase pin. A mismatch returns null, so
        // unverified text never runs.
        if (sha256(bytes) != SHA256) return null
        return String(bytes, Charsets.UTF_8).also { cached = it }
    }

    /** True when the bridge asset is present and byte-equal to the pin. */
    fun available(context: Context): Boolean = bridge(context) != null

    /** The bytes the surface runs: the launch binding, then the bridge. */
    fun compose(launch: JsonObject, context: Context): String {
        // This throws IllegalStateException when the asset is absent or drifted. Use available()
        // to check first.
        val bridge = bridge(context)
            ?: error("мост мини-приложений не найден")
        return compose(launch, bridge)
    }

    /** Pure composition, unit-testable with no Context. */
    fun compose(launch: JsonObject, bridgeText: String): String =
        "window.__FALCON_LAUNCH__ = " + launch + ";\n" + bridgeText

    /**
     * This gives 64 lowercase hex characters, the same format as SHA256.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
