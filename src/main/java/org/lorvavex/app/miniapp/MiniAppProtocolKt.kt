/*
 * Typed lookups over JSON objects such as request params, where the string and boolean readers
 * return null unless the value has the matching JSON kind, so a quoted "true" is no boolean and an
 * unquoted 5 is no string.
 */
@file:JvmName("MiniAppProtocolKt")

package org.lorvavex.app.miniapp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

fun JsonObject.has(key: String): Boolean = containsKey(key)

/**
 * An explicit JSON null counts the same as a missing key, while has returns true for a key that is
 * present with a null value.
 */
fun JsonObject.isNullOrAbsent(key: String): Boolean {
    val v = this[key]
    return v == null || v is JsonNull
}

/** Returns this element as a [JsonObject], or null if it is not one. */
fun JsonElement.asObject(): JsonObject? = this as? JsonObject
