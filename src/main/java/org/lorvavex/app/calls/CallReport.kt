package org.lorvavex.app.calls

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the call actually was — how long it ran, over which path, how it fared.
 */
data class CallReport(
  val seconds: Double,
  val path: String,
  val lossPercent: Double,
  /** The round-trip time, in ms. */
  val rttMs: Double,
  val jitterMs: Double,
  val kind: String,
  val ending: String,
  val steps: String?,
  val direction: String,
  /** The median round-trip time across the call, in ms, when known. */
  val medianRttMs: Double? = null,
  /** What the media crossed the relay as, or null when not known. */
  val relayProtocol: String? = null,
) {
  /**
   * buildMap keeps insertion order, so JSON keys appear in the order of these puts.
   */
  fun toJson(): JsonObject = buildMap<String, JsonElement> {
    put("seconds", JsonPrimitive(seconds.round2()))
    put("path", JsonPrimitive(path))
    put("lossPercent", JsonPrimitive(lossPercent.round2()))
    put("rttMs", JsonPrimitive(rttMs.round2()))
    put("jitterMs", JsonPrimitive(jitterMs.round2()))
    put("kind", JsonPrimitive(kind))
    put("ending", JsonPrimitive(ending))
    // Null optional fields are left out entirely rather than written as JSON null.
    steps?.let { put("steps", JsonPrimitive(it)) }
    put("direction", JsonPrimitive(direction))
    medianRttMs?.let { put("medianRttMs", JsonPrimitive(it.round2())) }
    relayProtocol?.let { put("relayProtocol", JsonPrimitive(it)) }
  }.let(::JsonObject)

  /**
   * Keeps two decimals, so 3.14159 becomes 3.14. A NaN input becomes 0.0.
   */
  private fun Double.round2() = Math.round(this * 100.0) / 100.0
}
