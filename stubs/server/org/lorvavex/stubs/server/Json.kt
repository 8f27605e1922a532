/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). JSON helpers: building kotlinx JsonObjects from plain values and reading request fields.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

private val seq = AtomicLong(1000)

/** A fresh id with a readable prefix ("u1001", "c1002", ...). */
fun newId(prefix: String): String = prefix + seq.incrementAndGet()

private val lastMillis = AtomicLong()
private val ISO = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC)

/**
 * Now as an ISO-8601 string with milliseconds, the form every date of the protocol takes. Each call
 * gives a later instant than the last, so dates order messages and compare as plain strings.
 */
fun now(): String = ISO.format(Instant.ofEpochMilli(lastMillis.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }))

/** Any ISO-8601 instant the app sends back, in the server's own form (so string order is time order). */
fun isoOf(text: String): String = runCatching { ISO.format(java.time.OffsetDateTime.parse(text).toInstant()) }.getOrDefault(text)

fun isoIn(seconds: Long): String = ISO.format(Instant.now().plusSeconds(seconds))

/** Converts plain Kotlin values (String, Number, Boolean, Map, Collection, JsonElement, null) to JSON. */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Collection<*> -> JsonArray(v.map { toJson(it) })
    is Array<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

/** An object of the given pairs; pairs whose value is null are left out (the app reads a missing key as null). */
fun j(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to toJson(it.second) })

val OK = j("ok" to true)

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
fun JsonObject.arr(k: String): JsonArray? = this[k] as? JsonArray
fun JsonObject.strings(k: String): List<String> = arr(k)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
/** True when the key is present, even with a null value (PATCH bodies use null to clear). */
fun JsonObject.has(k: String): Boolean = containsKey(k)

fun JsonObject.plus(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(this + pairs.associate { it.first to toJson(it.second) })

fun parseJson(text: String): JsonElement? = runCatching { Json.parseToJsonElement(text) }.getOrNull()

/** A refusal: the HTTP status and the body {error, code, ...extra}. */
class ApiError(val status: Int, val code: String, message: String, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(message) {
    fun body(): JsonObject = JsonObject(j("error" to message, "code" to code.ifEmpty { null }) + (toJson(extra) as JsonObject))
}

fun fail(status: Int, code: String, message: String, vararg extra: Pair<String, Any?>): Nothing =
    throw ApiError(status, code, message, extra.toMap())

fun notFound(what: String = "Не найдено"): Nothing = fail(404, "not_found", what)
fun forbidden(what: String = "Нет прав"): Nothing = fail(403, "forbidden", what)
fun bad(code: String, what: String): Nothing = fail(400, code, what)
