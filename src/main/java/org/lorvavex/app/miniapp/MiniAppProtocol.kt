package org.lorvavex.app.miniapp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Wire format (v1): request `{v,id,method,params}`, response
 * `{v,id,ok,result|error}`, event `{v,event,data}`. A frame that is not a
 * JSON object, lacks numeric `v:1`, has a malformed `method` or non-object
 * `params` parses to [Parsed.Bad], carrying the numeric `id` when one is
 * present and null otherwise.
 */
object MiniAppProtocol {

    const val VERSION = 1

    private val json = Json {
        // Strict parsing: malformed frames are rejected rather than coerced.
        isLenient = false
    }

    /** Error codes used in `error.code`. */
    const val INVALID = "invalid"
    const val NOT_ALLOWED = "not_allowed"
    const val UNSUPPORTED = "unsupported"
    const val TOO_LARGE = "too_large"
    const val RATE_LIMITED = "rate_limited"
    const val BUSY = "busy"
    const val CANCELLED = "cancelled"
    const val INTERNAL = "internal"

    /**
     * One name starting with a lowercase letter, with at most one dotted segment: "storage.get"
     * matches, while "a.b.c", "Get" and names with digits don't.
     */
    private val METHOD = Regex("^[a-z][A-Za-z]*(\\.[a-z][A-Za-z]*)?$")

    sealed interface Parsed {
        /** A well-formed v1 request. */
        data class Call(val call: BridgeCall) : Parsed

        /**
         * A frame that doesn't conform to v1. [id] is null when the frame
         * has no usable numeric id to echo back.
         */
        data class Bad(val id: Long?) : Parsed
    }

    fun parse(text: String): Parsed {
        // Any parse failure or a non-object top level, such as an array or number, yields Bad with
        // no id, since none can be read.
        val obj = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: return Parsed.Bad(id = null)
        // Only an unquoted integer counts as an id: "5" or 1.5 give null.
        val id = (obj["id"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        val version = (obj["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        // Version is checked before the id is required, so a wrong-version frame still echoes its
        // id when it has one.
        if (version != VERSION) return Parsed.Bad(id = id)
        // A frame without an id gets Bad with a null id, so there is no id to echo back.
        if (id == null) return Parsed.Bad(id = null)
        val method = (obj["method"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?: return Parsed.Bad(id = id)
        if (!METHOD.matches(method)) return Parsed.Bad(id = id)
        val params = when (val p = obj["params"]) {
            // Absent or explicit null params become an empty object, so every Call carries a
            // JsonObject.
            null, JsonNull -> JsonObject(emptyMap())
            is JsonObject -> p
            else -> return Parsed.Bad(id = id)
        }
        return Parsed.Call(BridgeCall(id, method, params))
    }

    /** Success response for the request with [id]. */
    fun ok(id: Long, result: JsonObject = JsonObject(emptyMap())): String = buildJsonObject {
        put("v", VERSION)
        put("id", id)
        put("ok", true)
        put("result", result)
    }.toString()

    /**
     * message defaults to the code string when no detail is given.
     */
    fun fail(id: Long, code: String, message: String = code): String = buildJsonObject {
        put("v", VERSION)
        put("id", id)
        put("ok", false)
        put("error", buildJsonObject {
            put("code", code)
            put("message", message)
        })
    }.toString()

    /** Unsolicited event frame. */
    fun event(name: String, data: JsonObject = JsonObject(emptyMap())): String =
        buildJsonObject {
            put("v", VERSION)
            put("event", name)
            put("data", data)
        }.toString()
}
